/*
 * Measures viewership of each ad played on one day, given as yyyyMMdd. Airings, box channel usage,
 * a channel mapping and an ad master list become temp views. Chained SQL pairs airings with
 * overlapping usage sessions, counts the boxes active during each airing window, and derives a
 * rating from the two counts. Per-airing performance and a per-day ad list are appended to two
 * Cassandra tables.
 */
package co.id.jallaza.engineering

import org.apache.spark.sql.SparkSession
import org.apache.spark.SparkConf

object STBChannelAds {
    def main(args: Array[String]) {

        val APPNAME = "STB Channel Mapper"
        val conf = new SparkConf().setAppName(APPNAME)
        val spark = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
        val sc = spark.sparkContext

        val sqlContext = new org.apache.spark.sql.SQLContext(sc)
        sqlContext.clearCache()

        // The day selects the dated partitions for airings and usage, while the channel mapping
        // and master list are read whole.
        val YYYYMMDD = args(0)

        val DIR_CH_USAGE = "/warehouse/staging01/smartbox/channel_usage_customer/d="+YYYYMMDD
        // Airings are deduplicated, and end_airing_date is airing_date plus duration_video in
        // seconds, so 10:00:00 with 00:00:30 ends at 10:00:30.
        val DIR_AD = "/warehouse/raw/engineering/smartbox/ad_channel_usage/d="+YYYYMMDD
        val DIR_BTS_CHANNEL = "/warehouse/raw/engineering/epg/bts_channel"
        val DIR_ADS = "/warehouse/raw/inhouse/ads_video"

        // READ AD CHANNEL USAGE
        spark.read.parquet(DIR_AD).distinct().
            selectExpr("channel_code","date_schedule","duration_video","airing_status",
                "airing_date start_airing_date",
                "from_unixtime(unix_timestamp(airing_date)+(hour(duration_video)*3600+minute(duration_video)*60+second(duration_video))) end_airing_date",
                "tvc_description","client_name","video_id").createOrReplaceTempView("v_ad")

        // READ BTS_CHANNEL
        spark.read.parquet(DIR_BTS_CHANNEL).createOrReplaceTempView("v_bts_channel")

        // READ CHANNEL USAGE CUSTOMER
        spark.read.parquet(DIR_CH_USAGE).filter("channel>0").createOrReplaceTempView("v_ch_usage")

        // READ ADS MASTER LIST
        spark.read.parquet(DIR_ADS).createOrReplaceTempView("v_ads_master")

        // Cached because both q01 and q02 scan channel usage.
        sqlContext.cacheTable("v_ch_usage")

        // AD VIEW DETAILS BY TIME
        val q01 =
            """
        select * from
        (
        select b.channel_no,
               a.channel_code,
               b.channel_name,
               a.date_schedule,
               a.duration_video,
               a.start_airing_date,
               a.end_airing_date,
               a.tvc_description,
               a.client_name,
               regexp_replace(a.video_id,'\\.[^.]*$','') video_id,
               c.sc,c.cust_acct,date_format(c.event_dt,'yyyy-MM-dd HH:mm:ss') event_dt,date_format(c.end_event_dt,'yyyy-MM-dd HH:mm:ss') end_event_dt
        from v_ad a join v_bts_channel b on a.channel_code=b.channel_code
                    left join v_ch_usage c on b.channel_no=c.channel
        where lower(a.airing_status)='play'
        ) x
        where (start_airing_date between event_dt and end_event_dt)
           or (end_airing_date between event_dt and end_event_dt)
           or (start_airing_date <= event_dt and end_airing_date >= end_event_dt)
        """
        // Keeps airings whose status is play in any letter case and pairs them, through
        // channel_no, with sessions that overlap: the airing starts inside the session, ends
        // inside it, or covers it. Airings with no session drop out, because the overlap tests on
        // null times are not true. video_id loses its last extension, so spot.mp4 becomes spot.
        spark.sql(q01).createOrReplaceTempView("v_ad_view_details")

        val q02 =
            """
    select
        start_airing_date,
        end_airing_date,
        count(distinct sc) num_sc
    from v_ad a,
         v_ch_usage
    where
        (start_airing_date between event_dt and end_event_dt)
        or (end_airing_date between event_dt and end_event_dt)
        or (start_airing_date <= event_dt and end_airing_date >= end_event_dt)
    group by start_airing_date,end_airing_date
    """
        // Counts distinct boxes with a session on any channel that overlaps each airing window;
        // this count is the rating denominator.
        spark.sql(q02).createOrReplaceTempView("v_active_stb_per_time")

        val q03 =
            s"""
            select video_id,
                   date_format(airing_date,'yyyyMMdd') d,
                   channel_name,
                   airing_date,
                   duration_video duration,
                   num_stb,
                   num_sc total_stb,
                   round(100*num_stb/num_sc,2) tvr,
                   y2.agent,
                   y2.advertiser,
                   y2.product,
                   y2.category
            from
           (
                select
                    channel_no,
                    channel_code,
                    channel_name,
                    start_airing_date airing_date,
                    end_airing_date,
                    duration_video,
                    client_name,
                    video_id,
                    count(distinct cust_acct) num_cust_acct,
                    count(distinct sc) num_stb
                from v_ad_view_details
                group by channel_no,channel_code,channel_name,start_airing_date,end_airing_date,duration_video,client_name,video_id
            ) y left join v_ads_master y2 on y.video_id = y2.video_file
                join v_active_stb_per_time y3 on y.airing_date = y3.start_airing_date and y.end_airing_date = y3.end_airing_date
    """
        // num_stb counts boxes on the ad's channel, and tvr is 100 times num_stb over all active
        // boxes, rounded to two places, so 25 of 400 gives 6.25. The window join is inner and the
        // master-list join is left, so unmatched ads keep null metadata.
        spark.sql(q03).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map( "table" -> "ads_channel_performance_by_ads", "keyspace" -> "jallaza_smartbox" )).save()

        val q04 =
            """
            select distinct date_format(a.start_airing_date,'yyyyMMdd') d,b.video_file video_id,b.product,b.agent,b.advertiser
    		from v_ad a join v_ads_master b on regexp_replace(a.video_id,'\\.[^.]*$','')=b.video_file
    """
        // Lists, per day, each ad that matches the master list after the same extension stripping,
        // whatever its airing status.
        spark.sql(q04).write.format("org.apache.spark.sql.cassandra").mode("append").options(Map( "table" -> "list_ads_channel_by_day", "keyspace" -> "jallaza_smartbox" )).save()

        spark.close()
    }
}
