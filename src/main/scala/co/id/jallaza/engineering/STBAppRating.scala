/*
 * Aggregates one month of customer-mapped app usage into per-app view and customer counts, once by
 * day and once by month. Each aggregate is written to two Cassandra tables in the jallaza_smartbox
 * keyspace. The month comes from args(0) as yyyyMM and selects every daily partition of that
 * month.
 */
package co.id.jallaza.engineering

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object STBAppRating {
    def main(args:Array[String]) {
        val APPNAME = "STB App Rating"

        // Spark Cluster configuration
        val conf = new SparkConf().setAppName(APPNAME)
        val spark = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
        val sc = spark.sparkContext
        import spark.implicits._

        val YYYYMM = args(0)

        // All daily partitions of the given month
        val x1 = s"/warehouse/staging01/smartbox/app_usage_customer/d=${YYYYMM}*"
        spark
        .read
        .parquet(x1)
        .createOrReplaceTempView("vX1")

        // Generating daily-stats
        val q01 = """
              select lower(pkg_name) app,
                     date_format(event_dt,'yyyyMMdd') d,
                     count(cust_acct) num_views,
                     count(distinct cust_acct) num_customers
              from vX1
              group by lower(pkg_name),date_format(event_dt,'yyyyMMdd')
              """
        // Append mode adds rows and does not clear earlier ones, so any replacement of existing
        // counts is left to the target table's keys.
        spark
        .sql(q01)
        .write
        .format("org.apache.spark.sql.cassandra")
        .mode("append")
        .options(Map( "table" -> "daily_usage_by_app", "keyspace" -> "jallaza_smartbox"))
        .save()

        // switch table-format
        spark
        .sql(q01)
        .write
        .format("org.apache.spark.sql.cassandra")
        .mode("append")
        .options(Map("table" -> "app_usage_by_day", "keyspace" -> "jallaza_smartbox"))
        .save()

        // Generating monthly-stats
        val q02 = """
              select lower(pkg_name) app,
                     date_format(event_dt,'yyyyMM') m,
                     count(cust_acct) num_views,
                     count(distinct cust_acct) num_customers
              from vX1
              group by lower(pkg_name),date_format(event_dt,'yyyyMM')
              """
        spark
        .sql(q02)
        .write
        .format("org.apache.spark.sql.cassandra")
        .mode("append")
        .options(Map("table" -> "monthly_usage_by_app", "keyspace" -> "jallaza_smartbox"))
        .save()

        spark
        .sql(q02)
        .write
        .format("org.apache.spark.sql.cassandra")
        .mode("append")
        .options(Map("table" -> "app_usage_by_month", "keyspace" -> "jallaza_smartbox"))
        .save()

        spark.stop()
    }
}
