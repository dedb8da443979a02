/*
 * Converts raw app-usage CSV into Parquet partitioned by event day. It derives a normalised sc_1
 * key and the d partition value, appends the rows, and then writes a _SUCCESS marker for the one
 * partition named on the command line.
 */
package co.id.jallaza.engineering

import org.apache.spark.{SparkConf,SparkContext}
import org.apache.spark.sql.SparkSession

import org.apache.hadoop.fs.Path

object STBAppPartitioner {
  def main(args:Array[String]) {
    val APPNAME = "STB App Partitioner"
    val conf = new SparkConf().setAppName(APPNAME)
    val sc = new SparkContext(conf)
    val spark = SparkSession.builder().config(conf).getOrCreate()

    // args: input csv dir, output parquet dir, partition (yyyyMMdd) to flag as done
    val INPUT_DIR = args(0)
    val OUTPUT_DIR = args(1)
    val PARTITION_FLAG = args(2)

    // sc_1 strips spaces from the second column and keeps characters 2 to 10, so "A123456789"
    // becomes "123456789"; d is the event date as yyyyMMdd.
    val df01 = spark.read.csv(INPUT_DIR).selectExpr("_c0 as mac","_c1 as sc","_c2 as event_dt","_c3 as pkg_name","substring(regexp_replace(_c1,' ', ''),2,9) as sc_1","date_format(to_date(_c2),'yyyyMMdd') as d")
    df01
    .write.partitionBy("d").mode("append").parquet(OUTPUT_DIR)

    val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration)
    // Only the partition named in args(2) is flagged, whatever d values were actually written.
    fs.create(new Path(OUTPUT_DIR.concat(s"/d=${PARTITION_FLAG}/_SUCCESS"))).close()

    spark.stop()
  }
}
