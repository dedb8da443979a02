/*
 * Builds per-minute upstream and downstream cable-modem signal summaries, enriched with account,
 * site, fiber node, amplifier and DOCSIS class, then rolls them up into hourly alarms per
 * amplifier and per fiber node. Reference tables and the two status feeds are read from parquet
 * and registered as temp views in one Spark session, so every later query finds them by name. The
 * order of steps matters: the reference views must exist before qa01 and qb01 run, and both
 * v_ul_02 and v_dl_02 must exist before qc01 and qc02 join them. Results go to Cassandra tables
 * and to parquet partitioned by day.
 */
package co.id.jallaza.engineering
import org.apache.spark.SparkConf
import org.apache.spark.sql.{SQLContext, SparkSession}

object CPMMiniBatchStatus {
  def main(args: Array[String]): Unit = {
    val APPNAME = "CPM Mini Batch Status"
    val conf = new SparkConf().setAppName(APPNAME)
    val spark = SparkSession.builder()
      .config(conf)
      .enableHiveSupport()
      .getOrCreate()
    val sc = spark.sparkContext
    // Used only for cacheTable and clearCache, which find the views by the names registered
    // through spark.
    val sqlContext = new SQLContext(sc)

    val DIR_DL = "/tmp/junk/engineeringCPMDownstream"
    val DIR_UL = "/tmp/junk/engineeringCPMUpstream"
    val DIR_BOXINVTRY = "/warehouse/raw/amsp/boxinvtry"
    val DIR_HSG="/warehouse/raw/amsp/house_service_group"
    val DIR_HOUSE="/warehouse/raw/amsp/housemaster"
    val DIR_BEQUIP="/warehouse/raw/amsp/box_m_bequip_mfg"
    val DIR_OUT_MODEM_UL="/warehouse/staging01/engineering/cpm/daily_cm_ul_status"
    val DIR_OUT_MODEM_DL="/warehouse/staging01/engineering/cpm/daily_cm_dl_status"

    // Only rows whose bequip is exactly 'M ' with its trailing space are kept. Every
    // non-alphanumeric character is stripped from bnumb, so the join on mac_address_text later
    // matches only when the feed's MAC text is in the same bare form.
    spark.read.parquet(DIR_BOXINVTRY).filter("bequip='M ' and bxstatus='D'")
      .selectExpr("regexp_replace(trim(bnumb),'[^a-zA-Z0-9]+','') mac",
        "trim(cust_acct) cust_acct","trim(site_id) site_id","trim(mfg) mfg").createOrReplaceTempView("v_box")

    // A null dist_ref fails the length test but passes the null test, so both blank and null
    // values group under 'unknown' instead of dropping out.
    spark.read.parquet(DIR_HSG)
      .selectExpr("trim(site_id) site_id",
        "case when length(trim(dist_ref))<1 or dist_ref is null then 'unknown' else trim(dist_ref) end amplifier")
      .createOrReplaceTempView("v_hsg")

    spark.read.parquet(DIR_HOUSE)
      .selectExpr("trim(site_id) site_id","trim(fibernode) fibernode").createOrReplaceTempView("v_house")

    // The trimmed comparison here keeps 'M' with or without padding, unlike the literal 'M ' used
    // for v_box.
    spark.read.parquet(DIR_BEQUIP)
      .selectExpr("trim(mfg) mfg","trim(docsis) docsis").filter("trim(bequip)='M'").createOrReplaceTempView("v_bequip")

    // v_box is joined by both qa01 and qb01, so caching avoids reading and cleaning the inventory
    // twice.
    sqlContext.cacheTable("v_box")

    // The row time is the latest of four epochs, divided by 1000 because they are in milliseconds.
    // It is then formatted at day, hour and minute grain in the session time zone. Null snr and
    // power become out-of-range sentinels that qa01 detects. Because frequency is never null after
    // nvl, count(frequency) counts every row.
    spark.read.parquet(DIR_UL).filter("device_type='cm'")
      .selectExpr("greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch) ts",
        "from_unixtime(greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch)/1000,'yyyyMMdd') as d",
        "from_unixtime(greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch)/1000,'yyyyMMddHH') as h",
        "from_unixtime(greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch)/1000,'yyyyMMddHHmm') as mi",
        "mac_address_text","web_status",
        "nvl(frequency,0) as frequency",
        "nvl(snr,-99999) as snr",
        "nvl(power,99999) as power").createOrReplaceTempView("v_ul")

    // One row per modem per minute. The 'unknown' checks come first so the sentinels are not read
    // as low SNR or high power, and one null power reading in a minute makes the whole minute
    // 'unknown'. For example, a D3 modem with powers 400 and 520 has a maximum above 510 and is
    // 'high'. If SNRs are 280, 300 and 250, two of three rows are normal, so the SNR percentage is
    // round(66.666…, 2) = 66.67.
    val qa01 =
      """
    select  b.cust_acct,
            a.d,
            a.h,
            a.mi,
            a.mac_address_text,
            d.fibernode,
            c.amplifier,
            b.site_id,
            a.web_status,
            e.docsis,
            count(frequency) frequency_count,
            min(a.snr) snr_min,
            max(a.snr) snr_max,
            min(a.power) power_min,
            max(a.power) power_max,
            case when min(a.snr)=-99999 then 'unknown'
                 when min(a.snr)>=270 then 'normal'
                 else 'low' end snr,
            case when max(a.power)=99999 then 'unknown'
                 when (e.docsis='D3' and max(a.power)>510) or (e.docsis!='D3' and max(a.power)>550) then 'high'
                 when min(a.power)<380 then 'low'
                 else 'normal'
            end power,
            round(100*sum(case when a.snr>=270 then 1 else 0 end)/count(frequency),2) freq_snr_normal_pct,
            round(100*sum(case when (e.docsis='D3' and a.power>=380 and a.power<=510) or (e.docsis!='D3' and a.power>=380 and a.power<=550) then 1 else 0 end)/count(frequency),2) freq_power_normal_pct
    from v_ul a join v_box b on a.mac_address_text = b.mac
                join v_hsg c on b.site_id = c.site_id
                join v_house d on b.site_id = d.site_id
                join v_bequip e on b.mfg = e.mfg
    group by a.d,a.h,a.mi,d.fibernode,c.amplifier,b.site_id,b.cust_acct,a.mac_address_text,a.web_status,e.docsis
    """
    spark.sql(qa01).createOrReplaceTempView("v_ul_02")

    // v_ul_02 is read by two writes below and by both rollup joins, so caching keeps the grouping
    // from being recomputed.
    sqlContext.cacheTable("v_ul_02")

    // The Cassandra copy drops d and mi and keeps h, so rows from different minutes of an hour
    // carry the same hour value.
    spark.sql("select cust_acct,h,mac_address_text,fibernode,amplifier,site_id,web_status,docsis,frequency_count,snr_min,snr_max,power_min,power_max,snr,power,freq_snr_normal_pct,freq_power_normal_pct from v_ul_02")
      .write.format("org.apache.spark.sql.cassandra").mode("append")
      .options(Map("table"-> "hourly_alarm_up_by_cust_acct", "keyspace"-> "jallaza_cpm"))
      .save()

    // Append adds rows to each day partition and never replaces existing ones, so running again
    // over the same input writes the rows again.
    spark.sql("select * from v_ul_02").write.mode("append").partitionBy("d").parquet(DIR_OUT_MODEM_UL)

    // Unlike upstream, downstream rows are kept only when interface_usage_by_cm is USED or
    // UNDEFINED.
    spark.read.parquet(DIR_DL).filter("device_type='cm' and interface_usage_by_cm in ('USED','UNDEFINED')")
      .selectExpr("greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch) ts",
        "from_unixtime(greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch)/1000,'yyyyMMdd') as d",
        "from_unixtime(greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch)/1000,'yyyyMMddHH') as h",
        "from_unixtime(greatest(last_tried_epoch,epoch,StatusOnCmtsTimestamp,online_status_epoch)/1000,'yyyyMMddHHmm') as mi",
        "mac_address_text","web_status",
        "nvl(frequency,0) as frequency",
        "nvl(snr,-99999) as snr",
        "nvl(power,99999) as power").createOrReplaceTempView("v_dl")

    // Same shape as qa01, but SNR is normal from 320, and power is normal from -80 to 100 whatever
    // the DOCSIS class. For example, powers -90 and 50 give a maximum of 50, which is not high,
    // and a minimum of -90 below -80, so the result is 'low'.
    val qb01 =
      """
    select  b.cust_acct,
            a.d,
            a.h,
            a.mi,
            a.mac_address_text,
            d.fibernode,
            c.amplifier,
            b.site_id,
            a.web_status,
            e.docsis,
            count(frequency) frequency_count,
            min(a.snr) snr_min,
            max(a.snr) snr_max,
            min(a.power) power_min,
            max(a.power) power_max,
            case when min(a.snr)=-99999 then 'unknown'
                 when min(a.snr)>=320 then 'normal'
                 else 'low' end snr,
            case when max(a.power)=99999 then 'unknown'
                 when max(a.power)>100 then 'high'
                 when min(a.power)<-80 then 'low'
                 else 'normal'
            end power,
            round(100*sum(case when a.snr>=320 then 1 else 0 end)/count(frequency),2) freq_snr_normal_pct,
            round(100*sum(case when a.power>=-80 and a.power<=100 then 1 else 0 end)/count(frequency),2) freq_power_normal_pct
    from v_dl a join v_box b on a.mac_address_text = b.mac
                join v_hsg c on b.site_id = c.site_id
                join v_house d on b.site_id = d.site_id
                join v_bequip e on b.mfg = e.mfg
    group by a.d,a.h,a.mi,d.fibernode,c.amplifier,b.site_id,b.cust_acct,a.mac_address_text,a.web_status,e.docsis
    """
    spark.sql(qb01).createOrReplaceTempView("v_dl_02")

    // Cached for the same reason as v_ul_02: two writes and two joins read it.
    sqlContext.cacheTable("v_dl_02")

    spark.sql("select cust_acct,h,mac_address_text,fibernode,amplifier,site_id,web_status,docsis,frequency_count,snr_min,snr_max,power_min,power_max,snr,power,freq_snr_normal_pct,freq_power_normal_pct from v_dl_02")
      .write.format("org.apache.spark.sql.cassandra").mode("append")
      .options(Map("table"-> "hourly_alarm_down_by_cust_acct", "keyspace"-> "jallaza_cpm"))
      .save()

    spark.sql("select * from v_dl_02").write.mode("append").partitionBy("d").parquet(DIR_OUT_MODEM_DL)

    // The inner join keeps only modems that have both upstream and downstream rows in the same
    // hour. Any label other than 'normal', including 'unknown', counts as abnormal; a modem counts
    // once in the hour, however many of its minutes are abnormal.
    val qc01 =
      """
    select a.amplifier,
           a.h,
           a.fibernode,
           count(distinct a.mac_address_text) mac_u_populated,
           round(100*count(distinct case when a.snr!='normal' then a.mac_address_text end)/count(distinct a.mac_address_text),2) abnormal_us_pct,
           round(100*count(distinct case when a.power!='normal' then a.mac_address_text end)/count(distinct a.mac_address_text),2) abnormal_up_pct,
           round(100*count(distinct case when b.snr!='normal' then b.mac_address_text end)/count(distinct b.mac_address_text),2) abnormal_ds_pct,
           round(100*count(distinct case when b.power!='normal' then b.mac_address_text end)/count(distinct b.mac_address_text),2) abnormal_dp_pct,
           round(100*count(distinct case when a.web_status!='online' then a.mac_address_text end)/count(distinct a.mac_address_text),2) abnormal_status_pct
    from v_ul_02 a join v_dl_02 b on a.mac_address_text=b.mac_address_text and a.h=b.h
    group by a.h,a.fibernode,a.amplifier
    """
    spark.sql(qc01).createOrReplaceTempView("v_ampli_abnormal")

    // The comparison is strict, so exactly 50 does not raise an alarm. For example, 2 abnormal
    // modems out of 4 give 50.0 and alarm 0, while 3 out of 4 give 75.0 and alarm 1.
    spark.sql(
      """select a.*,
                 case
                   when (abnormal_us_pct > 50 or abnormal_up_pct > 50 or abnormal_ds_pct > 50 or abnormal_dp_pct > 50 or abnormal_status_pct > 50) then 1
                   else 0
                 end alarm
                 from v_ampli_abnormal a
              """)
      .write.format("org.apache.spark.sql.cassandra").mode("append")
      .options(Map("table"-> "hourly_alarm_by_ampli", "keyspace"-> "jallaza_cpm"))
      .save()

    // Same measures as qc01 without the amplifier split, so all amplifiers on a node in an hour
    // fall into one row. Because of the inner join, the upstream and downstream distinct counts
    // cover the same modems.
    val qc02 =
      """
    select a.fibernode,
           a.h,
           count(distinct a.mac_address_text) mac_u_populated,
           round(100*count(distinct case when a.snr!='normal' then a.mac_address_text end)/count(distinct a.mac_address_text),2) abnormal_us_pct,
           round(100*count(distinct case when a.power!='normal' then a.mac_address_text end)/count(distinct a.mac_address_text),2) abnormal_up_pct,
           round(100*count(distinct case when b.snr!='normal' then b.mac_address_text end)/count(distinct b.mac_address_text),2) abnormal_ds_pct,
           round(100*count(distinct case when b.power!='normal' then b.mac_address_text end)/count(distinct b.mac_address_text),2) abnormal_dp_pct,
           round(100*count(distinct case when a.web_status!='online' then a.mac_address_text end)/count(distinct a.mac_address_text),2) abnormal_status_pct
    from v_ul_02 a join v_dl_02 b on a.mac_address_text=b.mac_address_text and a.h=b.h
    group by a.h,a.fibernode
    """
    spark.sql(qc02).createOrReplaceTempView("v_node_abnormal")

    // Node alarms use a higher, still strict, threshold of 75 than amplifier alarms.
    spark.sql(
      """select a.*,
                 case
                   when (abnormal_us_pct > 75 or abnormal_up_pct > 75 or abnormal_ds_pct > 75 or abnormal_dp_pct > 75 or abnormal_status_pct > 75) then 1
                   else 0
                 end alarm
                 from v_node_abnormal a
              """)
      .write.format("org.apache.spark.sql.cassandra").mode("append")
      .options(Map("table"-> "hourly_alarm_by_node", "keyspace"-> "jallaza_cpm"))
      .save()
    
    // Releases the cached v_box, v_ul_02 and v_dl_02 before the session stops.
    sqlContext.clearCache()
    spark.stop()
  }

}
