/*
 * Copies headerless CSV channel-usage rows into day-partitioned Parquet, naming the columns and
 * reformatting both timestamps. The latest start day is found before the append, and only that
 * day's folder then gets an empty _SUCCESS marker.
 */
package co.id.jallaza.engineering

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.functions.{date_format,max}

object FMXChannelPartitioner {
    def main(args: Array[String]) {
        val APPNAME = "FMX Channel Partitioner"
        val conf = new SparkConf().setAppName(APPNAME)
        val spark = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
        val sc = spark.sparkContext 
        import spark.implicits._

        val INPUT_DIR = "/tmp/junk/engineering.fmx.channel_usage"
        val OUTPUT_DIR = "/warehouse/raw/engineering/fmx/channel_usage"

        // d is the day of _c3 in yyyyMMdd form; values that cannot be parsed as a date give null
        // for d and for both timestamp columns.
        val df01 = (
                    spark
                    .read
                    .csv(INPUT_DIR)
                    .selectExpr(
                                "_c0 as ip"
                                ,"_c1 as channel_id"
                                ,"_c2 as channel_name"
                                ,"date_format(_c3,'yyyy-MM-dd HH:mm:ss') as date_start"
                                ,"date_format(_c4,'yyyy-MM-dd HH:mm:ss') as date_end"
                                ,"date_format(to_date(_c3),'yyyyMMdd') as d"
                                )
                    )
        // Zero-padded yyyyMMdd text sorts like dates, so the string max is the latest day; with no
        // parseable date_start the max is null and mkString yields the text "null".
        val PREV_DAY = (
                    df01
                    .agg(max(date_format($"date_start","yyyyMMdd")))
                    .collect()
                    .map(_.getString(0))
                    .mkString("")
                    )
        // Append mode adds files beside existing ones, so rerunning the same input stores its rows
        // twice.
        df01.write.partitionBy("d").mode("append").parquet(OUTPUT_DIR)
        val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration)
        // Closing the new file at once leaves a zero-byte marker; other d folders written above
        // get none.
        fs.create(new Path(OUTPUT_DIR.concat(s"/d=${PREV_DAY}/_SUCCESS"))).close()

        spark.stop()
    }
}
