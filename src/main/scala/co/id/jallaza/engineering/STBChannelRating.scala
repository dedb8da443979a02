/*
 * Builds monthly set-top-box channel usage figures for the one month given as the first argument,
 * and appends them to seven Cassandra tables. The month's usage parquet is read once and
 * registered as view vX1, alongside customer birth dates and a per-customer rate, and vX1 is
 * cached because each of the seven queries scans it. Each query groups usage by channel and by
 * month, hour or day, and two of them join the age or rate views. Each query's write runs right
 * after the query is built, so the writes happen one after another, and a failure in one stops
 * every later write and the final stop.
 */
package co.id.jallaza.engineering

import org.apache.spark.SparkConf
import org.apache.spark.sql.{SQLContext, SparkSession}
import org.apache.spark.sql.functions.max

/**
  * This application will be used to generate channel ratings from set top box
  * Inputs on this application are month
  *
  */
object STBChannelRating {

  /**
   * The month arrives as args(0), and the job runs straight through from top to bottom. If no
   * argument is given, the array access throws before any data is read. The job returns nothing;
   * its only output is the rows appended to the Cassandra tables.
   */
  def main(args: Array[String]){
    val APPNAME = "STB Channel Rating"
    // Only the application name is set here. Settings that the Cassandra writes depend on, such as
    // where to connect, are not set in this code and must come from the launch configuration.
    val conf = new SparkConf().setAppName(APPNAME)
    // getOrCreate reuses a session that is already running, if there is one. Hive support gives
    // the session access to the Hive catalog.
    val spark = SparkSession.builder().config(conf).enableHiveSupport.getOrCreate()
    // This sc is the SparkContext and is used only to build the SQLContext. The sc referred to
    // inside q05 is a column of vX1, not this value.
    val sc = spark.sparkContext
    // The SQLContext is used only for cacheTable below. It resolves the name vX1 through the same
    // session whose temporary views are registered below.
    val sqlContext = new SQLContext(sc)

    import spark.implicits._

    // The month is expected in yyyyMM form, matching the date_format pattern the queries use for
    // month keys. It is used without any check, both as a path prefix for the usage data and as
    // the exact partition value for statement_info.
    val YYYYMM = args(0)
    // The trailing asterisk is a path glob, so every directory whose name starts with d= followed
    // by the argument is read. A shorter argument therefore matches more directories; a
    // four-character argument, for example, would pull in every month that begins with those four
    // characters.
    val x1 = "/warehouse/staging01/smartbox/channel_usage_customer/d="+YYYYMM+"*"

    val crs = "/warehouse/raw/amsp/cust_rate_segment"
    // Unlike the usage and statement paths, the customer master path has no partition filter, so
    // every customer record is read on each run.
    val custmaster = "/warehouse/raw/amsp/custmaster"
    // Here the month is an exact partition value with no glob, so it must match a directory name
    // character for character.
    val statement_info = "/warehouse/raw/amsp/statement_info/m=" + YYYYMM

    // Rows with a channel name are kept, and so are channel -1 rows even when their name is null;
    // the queries label channel -1 as OFF. A row whose channel_name is null and whose channel is
    // anything other than -1 is dropped, so it never reaches any of the seven counts.
    spark.read.parquet(x1).filter("channel_name is not null or channel=-1").createOrReplaceTempView("vX1")
    // birth_date is divided by 1000 before from_unixtime, which takes seconds. A null birth date
    // is replaced with the current time, which makes the computed age zero or negative. In q03
    // such customers fall into the under-20 bucket: for an event one year before the run,
    // floor(-365/365.25) = -1, which is less than 20.
    spark.read.parquet(custmaster).selectExpr("cust_acct", "to_date(from_unixtime(nvl(birth_date/1000,unix_timestamp()))) birth_date").createOrReplaceTempView("vCustmasterAge")
    // Taking the max rate per cust_acct leaves one row per customer, so joining to this view in
    // q04 cannot multiply view counts. A rate that fails the bigint cast becomes null and is
    // skipped by max. A customer whose only rates are null keeps a null rate, and that customer's
    // rows match no rate bucket.
    spark.read.parquet(statement_info).selectExpr("cust_acct","cast(rate as bigint) rate").groupBy("cust_acct").agg(max("rate").alias("rate")).createOrReplaceTempView("vCustArpu")
    // Caching is lazy. The usage rows are stored when the first write below runs, and the later
    // queries reuse them instead of rereading the parquet.
    sqlContext.cacheTable("vX1")

    // Cust, Views by Month
    val q01 = """
              select date_format(a.event_dt,'yyyyMM') month,
                     a.channel, 
                     case a.channel when -1 then 'OFF' else upper(a.channel_name) end channel_name, 
                     count(distinct a.cust_acct) cnt_cust_acct, 
                     count(a.cust_acct) cnt_view, 
                     sum(duration_second) sum_duration
              from vX1 a
              group by date_format(a.event_dt,'yyyyMM'), a.channel, upper(a.channel_name)
              """
    // Append mode never clears the table. Running the same month again writes the rows a second
    // time, and the table's keys decide what is kept. Grouping is by the upper-cased channel_name,
    // as it is written, so names that differ only in case count as one.
    spark.sql(q01).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "ch_usage_by_month", "keyspace" -> "jallaza_smartbox")).save()

    // Cust, Views by Month by Time Slot (0-5; 5-17; 17-24)
    val q02 = """
              select date_format(a.event_dt,'yyyyMM') month,
                     a.channel, 
                     case a.channel when -1 then 'OFF' else upper(a.channel_name) end channel_name, 
                     count(distinct(case when date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_acct,
                     count(case when date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view,
                     count(distinct(case when date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_acct,
                     count(case when date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view,
                     count(distinct(case when date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_acct,
                     count(case when date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view
              from vX1 a
              group by date_format(a.event_dt,'yyyyMM'), a.channel, upper(a.channel_name)
              """
    // Each of the three slots is a half-open range of zero-padded HH:mm:ss strings, and these
    // strings compare correctly as text. As a result, every event time falls in exactly one slot:
    // 04:59:59 is graveyard, 05:00:00 is regular and 17:00:00 is primetime. Sub-second times such
    // as 23:59:59.5 format as 23:59:59 and so stay in primetime. A view is placed in a slot only
    // by its event_dt, so a view starting at 04:59 counts as graveyard however long it runs. Slots
    // with no matching rows get 0, because count skips the null produced by an unmatched case.
    spark.sql(q02).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "ch_usage_tslot_by_month", "keyspace" -> "jallaza_smartbox")).save()

    // Cust, Views by Month by Time Slot (0-5; 5-17; 17-24) by Age (<20; 20-30; 30-40; 40-50; 50-60; >60)
    val q03 = """
          select date_format(a.event_dt,'yyyyMM') month,
                 a.channel,
                 case a.channel when -1 then 'OFF' else upper(a.channel_name) end channel_name,
                 count(distinct(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<20 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_00_20yo,
                 count(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<20 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_00_20yo,
                 count(distinct(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<20 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_00_20yo,
                 count(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<20 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_00_20yo,
                 count(distinct(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<20 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_00_20yo,
                 count(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<20 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_00_20yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=20 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<30) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_20_30yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=20 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<30) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_20_30yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=20 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<30) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_20_30yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=20 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<30) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_20_30yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=20 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<30) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_20_30yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=20 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<30) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_20_30yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=30 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<40) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_30_40yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=30 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<40) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_30_40yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=30 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<40) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_30_40yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=30 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<40) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_30_40yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=30 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<40) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_30_40yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=30 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<40) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_30_40yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=40 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<50) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_40_50yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=40 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<50) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_40_50yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=40 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<50) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_40_50yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=40 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<50) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_40_50yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=40 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<50) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_40_50yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=40 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<50) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_40_50yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=50 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<60) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_50_60yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=50 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<60) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_50_60yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=50 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<60) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_50_60yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=50 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<60) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_50_60yo,
                 count(distinct(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=50 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<60) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_50_60yo,
                 count(case when (floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=50 and floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)<60) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_50_60yo,
                 count(distinct(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=60 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_60yo,
                 count(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=60 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_60yo,
                 count(distinct(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=60 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_60yo,
                 count(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=60 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_60yo,
                 count(distinct(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=60 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_60yo,
                 count(case when floor(datediff(to_date(a.event_dt),b.birth_date)/365.25)>=60 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_60yo
          from vX1 a join vCustmasterAge b on a.cust_acct=b.cust_acct
          group by date_format(a.event_dt,'yyyyMM'), a.channel, upper(a.channel_name)
          """
    // Age is floor(days between birth_date and the event date / 365.25). For example, 7305 days
    // gives 7305/365.25 = 20.0, so floor is 20 and the event goes to the 20_30 bucket, while 7304
    // days gives 19.997 and goes to under 20. Age is worked out per event, so a customer whose
    // birthday falls within the month can be counted in two age buckets for the same channel. The
    // inner join drops usage from accounts that are missing in custmaster. If custmaster holds
    // several rows for one cust_acct, each matching row repeats the view.
    spark.sql(q03).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "ch_usage_tslot_age_by_month", "keyspace" -> "jallaza_smartbox")).save()

    // Cust, Views by Month by Time Slot (0-5; 5-17; 17-24) by ARPU (<300K; 300K-1M; >1M)
    val q04 = """
              select date_format(a.event_dt,'yyyyMM') month,
                     a.channel,
                     case a.channel when -1 then 'OFF' else upper(a.channel_name) end channel_name,
                     count(distinct(case when rate<300000 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_arpu_low,
                     count(case when rate<300000 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_arpu_low,
                     count(distinct(case when rate<300000 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_arpu_low,
                     count(case when rate<300000 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_arpu_low,
                     count(distinct(case when rate<300000 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_arpu_low,
                     count(case when rate<300000 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_arpu_low,
                     count(distinct(case when (rate>=300000 and rate<1000000) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_arpu_mid,
                     count(case when (rate>=300000 and rate<1000000) and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_arpu_mid,
                     count(distinct(case when (rate>=300000 and rate<1000000) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_arpu_mid,
                     count(case when (rate>=300000 and rate<1000000) and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_arpu_mid,
                     count(distinct(case when (rate>=300000 and rate<1000000) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_arpu_mid,
                     count(case when (rate>=300000 and rate<1000000) and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_arpu_mid,
                     count(distinct(case when rate>=1000000 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end)) graveyard_cust_arpu_high,
                     count(case when rate>=1000000 and date_format(event_dt,'HH:mm:ss') >= '00:00:00' and date_format(event_dt,'HH:mm:ss') < '05:00:00' then a.cust_acct end) graveyard_view_arpu_high,
                     count(distinct(case when rate>=1000000 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end)) regular_cust_arpu_high,
                     count(case when rate>=1000000 and date_format(event_dt,'HH:mm:ss') >= '05:00:00' and date_format(event_dt,'HH:mm:ss') < '17:00:00' then a.cust_acct end) regular_view_arpu_high,
                     count(distinct(case when rate>=1000000 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end)) primetime_cust_arpu_high,
                     count(case when rate>=1000000 and date_format(event_dt,'HH:mm:ss') >= '17:00:00' and date_format(event_dt,'HH:mm:ss') <= '23:59:59' then a.cust_acct end) primetime_view_arpu_high
              from vX1 a join vCustArpu b on a.cust_acct=b.cust_acct
              group by date_format(a.event_dt,'yyyyMM'), a.channel, upper(a.channel_name)
              """
    // The rate buckets are low below 300000, mid from 300000 up to but not including 1000000, and
    // high from 1000000 up. So 299999 is low, 300000 is mid and 1000000 is high. The inner join
    // leaves out accounts that have no statement row for this month, and rows with a null rate
    // fall in no bucket, so the totals across buckets can come to less than the totals in q02.
    spark.sql(q04).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "ch_usage_tslot_arpu_by_month", "keyspace" -> "jallaza_smartbox")).save()

    // Hourly Summary by Channels
    val q05 = """
              select case channel when -1 then 'OFF' else upper(channel_name) end channel_name,
                     date_format(event_dt,'yyyyMMddHH') h,
                     count(cust_acct) num_views,
                     count(distinct cust_acct) num_customers,
                     count(distinct sc) num_boxes
              from vX1
              group by channel,upper(channel_name),date_format(event_dt,'yyyyMMddHH')
              """
    // The hour key uses yyyyMMddHH, so an event at 21:15 lands in the key that ends in 21.
    // num_boxes counts distinct values of the sc column within that channel and hour. Grouping is
    // by channel number as well as name, but the number is not written. As a result, two channel
    // numbers that share an upper-cased name produce two rows with the same channel_name and h,
    // and the table's keys decide which row is kept.
    spark.sql(q05).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "hourly_usage_by_ch", "keyspace" -> "jallaza_smartbox")).save()

    // Daily Summary by Channels
    val q06 = """
              select case channel when -1 then 'OFF' else upper(channel_name) end channel_name,
                     date_format(event_dt,'yyyyMMdd') d,
                     count(cust_acct) num_views,
                     count(distinct cust_acct) num_customers
              from vX1
              group by channel,upper(channel_name),date_format(event_dt,'yyyyMMdd')
              """
    // This is the same per-channel summary as the hourly one, keyed by day, without the sc count.
    // The channel -1 rows are grouped by their name as well, so -1 rows that carry different names
    // each come out as a separate OFF row for the same day.
    spark.sql(q06).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "daily_usage_by_ch", "keyspace" -> "jallaza_smartbox")).save()

    // Monthly Summary by Channels
    val q07 = """
              select case channel when -1 then 'OFF' else upper(channel_name) end channel_name,
                     date_format(event_dt,'yyyyMM') m,
                     count(cust_acct) num_views,
                     count(distinct cust_acct) num_customers
              from vX1
              group by channel,upper(channel_name),date_format(event_dt,'yyyyMM')
              """
    // This gives the same monthly view and customer counts as q01, but without the channel number
    // or summed duration. The month comes from event_dt rather than from the argument, so any rows
    // read by the glob that fall in another month produce rows under that month.
    spark.sql(q07).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map("table" -> "monthly_usage_by_ch", "keyspace" -> "jallaza_smartbox")).save()

    // The session is stopped only when every write above has succeeded. An exception in any query
    // or write leaves this line unreached.
    spark.stop()
  }
}
