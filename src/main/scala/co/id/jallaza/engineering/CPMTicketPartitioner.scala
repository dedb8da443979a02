/*
 * Loads ticket CSV files, gives their columns names and types, and appends to day-partitioned
 * parquet only the tickets reported after a stored high-water mark. The mark is a one-column
 * parquet table in the .flagger directory under the output path. It is read and collected first,
 * then overwritten with the newest ticketreported in the input, so the next run skips what this
 * one wrote. args(0) is the input path and args(1) is the output path.
 */
package co.id.jallaza.engineering

import org.apache.spark.sql.SparkSession
import org.apache.spark.{SparkConf, SparkContext}

object CPMTicketPartitioner {
  def main(args: Array[String]): Unit = {
    val APPNAME = "CPM Ticket Partitioner"
    val conf = new SparkConf().setAppName(APPNAME)
    val sc = new SparkContext(conf)
    val spark = SparkSession.builder().config(conf).getOrCreate()

    import org.apache.spark.sql.functions._

    val INPUT_DIR = args(0)
    val OUTPUT_DIR = args(1)

    // newest ticket timestamp written by the previous run
    val last_ticketreported = spark.read.parquet(OUTPUT_DIR.concat("/.flagger")).collect.map(_.getTimestamp(0)).mkString("")

    val df01 = spark.read.csv(INPUT_DIR)
      .selectExpr(
        "cast(_c0 as string) as problemcategory",
        "cast(_c1 as string) as tap",
        "cast(_c2 as string) as amplifier",
        "cast(_c3 as string) as fibernode",
        "cast(_c4 as string) as hub",
        "cast(_c5 as string) as descr",
        "cast(_c6 as string) as ticketid",
        "cast(_c7 as string) as tickettype",
        "cast(_c8 as string) as ticketstatus",
        "cast(_c9 as string) as rootcause",
        "cast(_c10 as string) as descbahasa",
        "cast(_c11 as string) as descenglish",
        "cast(_c12 as string) as escalation",
        "cast(_c13 as timestamp) as ticketreported",
        "cast(_c14 as string) as asgteam",
        "cast(_c15 as string) as asgactivity",
        "cast(_c16 as timestamp) as etr",
        "cast(_c17 as string) as ncup",
        "date_format(cast(_c13 as timestamp),'yyyyMMdd') as d"
      )
    // The mark is reformatted to whole seconds and compared strictly. Tickets reported at exactly
    // the mark are skipped, and rows with a null ticketreported fail the comparison and are
    // dropped.
    df01.filter(s"ticketreported>date_format('$last_ticketreported','yyyy-MM-dd HH:mm:ss')")
      .write.mode("append").partitionBy("d").parquet(OUTPUT_DIR)

    // The maximum is taken over all input rows, not only the ones written above. Spark skips
    // dot-prefixed directories when it lists a parquet path, so .flagger stays out of reads of
    // OUTPUT_DIR.
    df01.agg(max("ticketreported").as("last_ticketreported")).write.mode("overwrite").parquet(OUTPUT_DIR.concat("/.flagger"))

    spark.stop()
  }

}
