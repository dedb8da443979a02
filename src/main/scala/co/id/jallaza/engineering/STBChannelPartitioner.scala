/*
 * Converts raw CSV channel events into parquet partitioned by event date. It adds sc_1, which is
 * sc with spaces removed, taking nine characters from the second, so A 123456789X gives 123456789.
 * The _SUCCESS marker goes only into the d=PARTITION_FLAG partition, whichever dates were written.
 */
package co.id.jallaza.engineering

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession
import org.apache.spark.{SparkConf, SparkContext}

object STBChannelPartitioner {

    def main(args: Array[String]) {
        val APPNAME = "STB Channel Partitioner"
        val conf = new SparkConf().setAppName(APPNAME)
        val sc = new SparkContext(conf)
        val spark = SparkSession.builder().config(conf).getOrCreate()

        val INPUT_DIR = args(0)
        val OUTPUT_DIR = args(1)
        val PARTITION_FLAG = args(2)

        val df01 = spark.read.csv(INPUT_DIR).selectExpr("_c0 as mac", "_c1 as sc", "_c2 as event_dt", "_c3 as channel",
            "substring(regexp_replace(_c1,' ', ''),2,9) as sc_1", "date_format(to_date(_c2),'yyyyMMdd') as d")

        df01.write.partitionBy("d").mode("append").parquet(OUTPUT_DIR)
        val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration)
        fs.create(new Path(OUTPUT_DIR.concat(s"/d=${PARTITION_FLAG}/_SUCCESS"))).close()

        spark.stop()
    }
}
