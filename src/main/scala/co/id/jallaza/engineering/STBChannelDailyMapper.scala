/*
 * Builds one day of per-customer channel sessions from raw box channel events, with the day given
 * as yyyyMMdd. Events from that day and the day before are read together so each box's last
 * channel can be carried to midnight. Each event then ends at the box's next event that day, and
 * is matched to an active customer box and to the channel name valid at that time. The day's
 * output partition is deleted, rewritten as parquet with a _SUCCESS marker, and registered in
 * Hive.
 */
package co.id.jallaza.engineering

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.SparkConf
import org.joda.time.format._
import org.apache.hadoop.fs.Path

object STBChannelDailyMapper {
    def main(args: Array[String]) {
        val APPNAME = "STB Channel Mapper"
        val conf = new SparkConf().setAppName(APPNAME)
        val spark = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
        val sc = spark.sparkContext
        import spark.implicits._

        val YYYYMMDD = args(0)

        // SET THE PATH
        val INPUT_DIR = "/warehouse/raw/engineering/smartbox/channel_usage"
        val OUTPUT_DIR = "/warehouse/staging01/smartbox/channel_usage_customer"
        val JOIN_DIR_01 = "/warehouse/raw/amsp/boxinvtry"
        val JOIN_DIR_02 = "/warehouse/raw/engineering/epg/channel"

        // SET PARTITION FILTER
        val formatter = DateTimeFormat.forPattern("yyyyMMdd")
        val prev_dt_01 = YYYYMMDD
        // prev_dt_01 is the requested day itself and prev_dt_02 is the day before; calendar
        // arithmetic rolls over month and year boundaries.
        val prev_dt_02 = formatter.print(formatter.parseDateTime(YYYYMMDD).minusDays(1))

        val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration)

        // The brace glob reads both day partitions through one path.
        spark.read.parquet(
            INPUT_DIR.concat(s"/d={${prev_dt_02},${prev_dt_01}}")
        ).createOrReplaceTempView("v_channel_usage")
        spark.read.parquet(JOIN_DIR_01).createOrReplaceTempView("v_boxinvtry")
        // Each EPG row is a version of a channel's name and category. A version ends at the next
        // first_date for the same channel_id, and the latest version gets a fixed far-future end.
        spark.read.csv(JOIN_DIR_02).selectExpr(
            "cast(_c0 as string) as channel_id",
            "_c1 as channel_name",
            "_c2 as category",
            "_c3 as first_date"
        ).withColumn(
            "end_date",
            when(
                lead(col("first_date"), 1)
                    .over(Window.partitionBy("channel_id")
                        .orderBy("first_date"))
                    .isNull,
                lit("2099-31-12 23:59:59"))
                .otherwise(
                    lead(col("first_date"), 1)
                        .over(Window.partitionBy("channel_id")
                            .orderBy("first_date")))
        ).createOrReplaceTempView("v_epg")

        // Carry each box's last channel of the previous day over to midnight of the current day
        val q_01 =
            // A box whose last event falls on the previous day gets that channel at midnight,
            // unless it already has its own event at 00:00:00. Boxes with no event today keep
            // that channel all day. UNION removes duplicate rows.
            s"""
        SELECT tb1.mac,tb1.sc,tb1.event_dt,CASE WHEN date_format(tb2.event_dt,'HH:mm:ss')='00:00:00' THEN tb2.channel ELSE tb1.channel END channel,tb1.sc_1
        FROM
        (
          SELECT a.mac,a.sc,concat(date_add(date_format(a.event_dt,'yyyy-MM-dd'),1),' 00:00:00.0') event_dt,a.channel,a.sc_1
          FROM v_channel_usage a
          WHERE  a.event_dt = (SELECT MAX(event_dt) FROM v_channel_usage WHERE date_format(event_dt,'yyyyMMdd')=${prev_dt_02} AND sc=a.sc)
        ) tb1
          LEFT JOIN
        (
          SELECT b.mac,b.sc,b.event_dt,b.channel,b.sc_1 FROM v_channel_usage b WHERE b.event_dt = (SELECT MIN(event_dt) 
          FROM v_channel_usage WHERE date_format(event_dt,'yyyyMMdd')=${prev_dt_01} AND sc=b.sc)
        ) tb2 ON tb1.sc=tb2.sc
        UNION
        SELECT mac,sc,event_dt,channel,sc_1 FROM v_channel_usage WHERE date_format(event_dt,'yyyyMMdd')=${prev_dt_01}
      """
        spark.sql(q_01).createOrReplaceTempView("v_channel_usage_01")

        // Only boxes whose trimmed bnumb equals sc_1, with bequip 11 and bxstatus D, are kept. The
        // EPG join is left, so channels without a covering version keep null names.
        val q_02 =
            s"""
        SELECT a.mac,a.sc,a.channel,c.channel_name,c.category,a.sc_1,a.event_dt,
               NVL(LEAD(a.event_dt,1) OVER(PARTITION BY a.sc,date_format(a.event_dt,'yyyy-MM-dd') ORDER BY a.event_dt),date_format(a.event_dt,'yyyy-MM-dd 23:59:59.0')) end_event_dt,
               b.cust_acct,
               b.site_id,
               date_format(to_date(event_dt),'yyyyMMdd') as d
        FROM v_channel_usage_01 a
        JOIN v_boxinvtry b ON a.sc_1 = TRIM(b.bnumb) AND b.bequip='11' AND b.bxstatus='D'
        LEFT JOIN v_epg c ON a.channel = c.channel_id AND a.event_dt > c.first_date AND a.event_dt <= c.end_date
      """

        // A session ends at the box's next event on the same date, or at 23:59:59.0 if it is the
        // last one. Events at 08:00 and 09:30 give the first session 5400 duration_second.
        val df01 = spark.sql(q_02).withColumn("duration_second",unix_timestamp($"end_event_dt")-unix_timestamp($"event_dt"))

        // Deleting the day's partition before appending stops a rerun from adding a second copy.
        // Rows carried to midnight get d from their new event_dt, so they land in the requested
        // day.
        fs.delete(new Path(OUTPUT_DIR.concat(s"/d=${prev_dt_01}")))
        df01.write.partitionBy("d").mode("append").parquet(OUTPUT_DIR)
        fs.create(new Path(OUTPUT_DIR.concat(s"/d=${prev_dt_01}/_SUCCESS"))).close()

        spark.sqlContext.sql("use engineering")
        // Makes the rewritten partition visible through the Hive table stb_channel_customer.
        spark.sqlContext.sql(s"alter table stb_channel_customer add if not exists partition(d=${prev_dt_01})")
        spark.stop()
    }
}
