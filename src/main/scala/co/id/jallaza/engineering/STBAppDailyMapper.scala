/*
 * Maps one day of app-usage records to customers by joining the raw usage partition with the box
 * inventory. It then replaces that day's partition in the staging output and marks it complete
 * with a _SUCCESS file.
 */
package co.id.jallaza.engineering

import org.apache.spark.{SparkConf,SparkContext}
import org.apache.spark.sql.SparkSession

import org.apache.hadoop.fs.Path

object STBAppDailyMapper {
    def main(args:Array[String]) {
        val APPNAME = "STB App Mapper"
        val conf = new SparkConf().setAppName(APPNAME)
        val sc = new SparkContext(conf)
        val spark = SparkSession.builder().config(conf).getOrCreate()

        // Must match the d=yyyyMMdd partition naming, because it selects both the input partition
        // and the output partition.
        val YYYYMMDD = args(0)

        val INPUT_DIR = "/warehouse/raw/engineering/smartbox/app_usage"
        val OUTPUT_DIR = "/warehouse/staging01/smartbox/app_usage_customer"
        val JOIN_DIR_01 = "/warehouse/raw/amsp/boxinvtry"
        
        // Spesific time: run on yyyymmdd
        val prev_dt_01 = YYYYMMDD
        val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration)

        // Load data
        // df 1st input
        spark
        .read
        .parquet(INPUT_DIR.concat(s"/d=${prev_dt_01}"))
        .createOrReplaceTempView("v_app_usage")
        // df 2nd input
        spark
        .read
        .parquet(JOIN_DIR_01)
        .createOrReplaceTempView("v_boxinvtry")

        // sc_1 is matched against the trimmed inventory number, and only inventory rows with
        // bequip '11' and bxstatus 'D' qualify; d is recomputed from each event's own date.
        val q_01 = s"""
      SELECT a.mac,a.sc,a.event_dt,a.pkg_name,a.sc_1,b.cust_acct,b.site_id,date_format(to_date(a.event_dt),'yyyyMMdd') as d
      FROM v_app_usage a JOIN v_boxinvtry b ON a.sc_1 = TRIM(b.bnumb) AND b.bequip='11' AND b.bxstatus='D'
      """
        val df01 = spark.sql(q_01)
        
        // Clearing the partition first lets a rerun of the same day replace rows instead of
        // duplicating them under append mode; partitions for other d values the query produces are
        // not cleared.
        fs.delete(new Path(OUTPUT_DIR.concat(s"/d=${prev_dt_01}")))
        df01
        .write
        .partitionBy("d")
        .mode("append")
        .parquet(OUTPUT_DIR)
        // Written explicitly for the requested day.
        fs.create(new Path(OUTPUT_DIR.concat(s"/d=${prev_dt_01}/_SUCCESS"))).close()
        
        spark.stop()
    }
}
