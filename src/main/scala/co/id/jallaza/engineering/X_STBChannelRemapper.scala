/*
 * Builds one day of set-top-box viewing sessions from the run date's and the previous day's
 * channel-usage data, written as Parquet under the output directory's partition for that day. Each
 * data source becomes a temp view: usage is re-stamped at midnight into v_channel_usage_01,
 * box-swap history gets validity intervals in v_histboxes_02, and EPG rows get end dates in v_epg.
 * q_04 joins these three views and computes each event's duration. The day's old partition is
 * deleted before the append, and a _SUCCESS marker is written after it.
 */
package co.id.jallaza.engineering

import org.apache.hadoop.fs.Path
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.joda.time.format.DateTimeFormat

object STBChannelRemapper {

  def main(args: Array[String]): Unit = {
    // Create context
    val APPNAME = "STB Channel Remapper"
    val conf = new SparkConf().setAppName(APPNAME)
    // The SparkContext is built first so its hadoopConfiguration can supply the FileSystem, and
    // getOrCreate then reuses it.
    val sc = new SparkContext(conf)
    val spark = SparkSession.builder().config(conf).getOrCreate()
    import spark.implicits._

    // Set variable
    val INPUT_DIR = args(0)
    // args(0), args(1) and args(2) must all be given; fewer than three arguments throws
    // ArrayIndexOutOfBoundsException before any work starts.
    val OUTPUT_DIR = args(1)
    val YYYYMMDD = args(2)
    val JOIN_DIR_01 = "/warehouse/raw/amsp/histboxes"
    val JOIN_DIR_02 = "/warehouse/raw/engineering/epg/channel"
    val PREV_DAY = 1
    val formatter = DateTimeFormat.forPattern("yyyyMMdd")
    // parseDateTime throws if the date is not in yyyyMMdd form; prev_dt is one calendar day
    // earlier, so month and year boundaries are handled.
    val current_dt_raw = formatter.parseDateTime(YYYYMMDD)
    val current_dt = formatter.print(current_dt_raw)
    val prev_dt = formatter.print(current_dt_raw.minusDays(PREV_DAY))
    // End time given to a box assignment that has no later swap, so it stays open-ended.
    val MAX_DATE = "2099-12-31 23:59:59.0"
    val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration)

    // Load STB usage data
    spark.read.parquet(INPUT_DIR.concat(s"/d={$prev_dt,$YYYYMMDD}")).createOrReplaceTempView("v_channel_usage")

    // Load HISTBOXES data
    spark.read.parquet(JOIN_DIR_01)
      .selectExpr("item_seq", "cust_acct", "site_id", "TRIM(boxold) as boxold", "TRIM(boxnew) as boxnew", "histdate start_date")
      .persist()
      .createOrReplaceTempView("v_histboxes")

    // Load EPG data
    spark.read.csv(JOIN_DIR_02)
      .selectExpr("cast(_c0 as string) as channel_id", "_c1 as channel_name", "_c2 as category", "_c3 as first_date")
      .withColumn("end_date"
        ,when(lead(col("first_date"), 1).over(Window.partitionBy("channel_id").orderBy("first_date")).isNull, lit("2099-31-12 23:59:59"))
          .otherwise(lead(col("first_date"), 1).over(Window.partitionBy("channel_id").orderBy("first_date"))))
      .createOrReplaceTempView("v_epg")

    // Tweak event_dt at 00:00:00
    val q_01 =
      // Each sc's last event of the previous day is re-stamped at midnight of YYYYMMDD, so the day
      // opens on the channel still tuned. A current-day event at exactly 00:00:00 supplies the
      // channel instead, and UNION drops the duplicate row this creates. A box with no event on
      // YYYYMMDD keeps its carried-over channel all day.
      s"""
        SELECT tb1.mac,tb1.sc,tb1.event_dt,CASE WHEN date_format(tb2.event_dt,'HH:mm:ss')='00:00:00' THEN tb2.channel ELSE tb1.channel END channel,tb1.sc_1
        FROM
        (
          SELECT a.mac,a.sc,concat(date_add(date_format(a.event_dt,'yyyy-MM-dd'),1),' 00:00:00.0') event_dt,a.channel,a.sc_1
          FROM v_channel_usage a
          WHERE  a.event_dt = (SELECT MAX(event_dt) FROM v_channel_usage WHERE date_format(event_dt,'yyyyMMdd')=$prev_dt AND sc=a.sc)
        ) tb1
          LEFT JOIN
        (
          SELECT b.mac,b.sc,b.event_dt,b.channel,b.sc_1 FROM v_channel_usage b WHERE b.event_dt = (SELECT MIN(event_dt) 
          FROM v_channel_usage WHERE date_format(event_dt,'yyyyMMdd')=$current_dt AND sc=b.sc)
        ) tb2 ON tb1.sc=tb2.sc
        UNION
        SELECT mac,sc,event_dt,channel,sc_1 FROM v_channel_usage WHERE date_format(event_dt,'yyyyMMdd')=$current_dt
      """
    // Persisted because q_04 reads this view.
    spark.sql(q_01).persist().createOrReplaceTempView("v_channel_usage_01") /*-- 00:00 processed --*/

    val q_03 =
      // A history row X ends at the earliest start_date of a later row (higher item_seq) on the
      // same account that swaps out X.boxnew. With rows 1 (A→B at t1) and 2 (B→C at t2), row 1
      // covers (t1, t2]. A row with no such later swap ends at MAX_DATE.
      s"""
        SELECT X.cust_acct,X.site_id,X.boxold,X.boxnew,X.start_date,NVL(MIN(Y.start_date),'$MAX_DATE') end_date
        FROM v_histboxes X LEFT JOIN v_histboxes Y ON X.cust_acct=Y.cust_acct AND Y.boxold=X.boxnew AND Y.item_seq>X.item_seq
        GROUP BY X.cust_acct,X.site_id,X.boxold,X.boxnew,X.start_date
        """
    spark.sql(q_03).persist().createOrReplaceTempView("v_histboxes_02")

    // Each event runs until the same sc's next event that day, and the last event runs until
    // 23:59:59.0. The inner join drops events with no box assignment covering event_dt. The EPG
    // left join keeps them with null names.
    val q_04 =
      """
        SELECT a.mac,a.sc,a.channel,c.channel_name,c.category,a.sc_1,a.event_dt,
               NVL(LEAD(a.event_dt,1) OVER(PARTITION BY a.sc,date_format(a.event_dt,'yyyy-MM-dd') ORDER BY a.event_dt),date_format(a.event_dt,'yyyy-MM-dd 23:59:59.0')) end_event_dt,
               b.cust_acct,
               b.site_id,
               date_format(to_date(event_dt),'yyyyMMdd') as d
        FROM v_channel_usage_01 a
        JOIN v_histboxes_02 b ON a.sc_1 = b.boxnew AND a.event_dt > b.start_date AND a.event_dt <= b.end_date
        LEFT JOIN v_epg c ON a.channel = c.channel_id AND a.event_dt > c.first_date AND a.event_dt <= c.end_date
        """

    // Whole seconds between the start and end of the event.
    val df = spark.sql(q_04).withColumn("duration_second",unix_timestamp($"end_event_dt")-unix_timestamp($"event_dt"))
    df.persist()

    // Deleting the day's partition lets a rerun replace it instead of appending duplicates, and
    // other days are left untouched.
    fs.delete(new Path(OUTPUT_DIR.concat(s"/d=$YYYYMMDD")))
    df.write.partitionBy("d").mode("append").parquet(OUTPUT_DIR)
    // The marker is created only after the write returns.
    fs.create(new Path(OUTPUT_DIR.concat(s"/d=$YYYYMMDD/_SUCCESS"))).close()

    // End program
    spark.stop()
  }

}
