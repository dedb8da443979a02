/*
 * For the day given as the first argument, this Spark job reads upstream and downstream status
 * records whose device_type is 'cm'. It keeps each MAC's latest record per hour and joins it to
 * box, service-group, housemaster and equipment lookups. Each MAC-hour gets an SNR and power
 * label, and those rows are written as cached per-MAC tables. Both tables are then joined and
 * rolled up per amplifier and per fibernode with alarm flags, and all four results are also
 * pivoted so each hour becomes an h_NN column. Lookup views must be registered before the queries
 * run, and Hive partitions are added only after every write.
 */
package co.id.jallaza.engineering

import org.apache.spark.SparkConf
import org.apache.spark.sql.{SQLContext, SparkSession }

/**
 * Everything runs inside main as one linear script, sharing one SparkSession and a set of temp
 * views registered by name.
 */
object CPMDailyBatchStatus {
  def main (args: Array[String]) {
    // Start the Spark context
    val APPNAME = "CPM Daily Batch Status"
    // Properties passed at submit time reach this conf, so the metastore key read below can be set
    // there.
    val conf = new SparkConf()
      .setAppName(APPNAME)
    // Hive support is required for the "use engineering" and ALTER TABLE statements at the end.
    // The metastore URI comes from spark.hadoop.hive.metastore.uris when set, otherwise from the
    // literal fallback.
    val spark = SparkSession.builder()
      .config(conf)
      .config("hive.metastore.uris",conf.get("spark.hadoop.hive.metastore.uris","thrift://metastore.example:9083"))
      .enableHiveSupport()
      .getOrCreate()
    val sc = spark.sparkContext
    // This context is used only for cacheTable and clearCache, which find the views by the names
    // registered through spark.
    val sqlContext = new SQLContext(sc)
    import spark.sqlContext.implicits._

    // Parameters
    val YYYYMMDD = args(0)
    // args(0) is required: running with no argument throws before any data is read. The value is
    // never validated; it is pasted verbatim into input paths, output paths and the partition
    // specs, so a value like 20240115 yields .../status_downstream/d=20240115.
    val DIR_DL = "/warehouse/raw/engineering/cpm/status_downstream/d=" + YYYYMMDD
    val DIR_UL = "/warehouse/raw/engineering/cpm/status_upstream/d=" + YYYYMMDD
    // The four lookup sources are read whole, with no date partition, so every run joins against
    // their full current contents.
    val DIR_BOXINVTRY = "/warehouse/raw/amsp/boxinvtry"
    val DIR_HSG = "/warehouse/raw/amsp/house_service_group"
    val DIR_HOUSE = "/warehouse/raw/amsp/housemaster"
    val DIR_BEQUIP = "/warehouse/raw/amsp/box_m_bequip_mfg"
    // Each output base gets "/d=" plus the date appended at write time. Overwrite mode therefore
    // replaces only that date's directory.
    val OUT_CM_UL = "/warehouse/staging01/engineering/cpm/hourly_cm_ul"
    val OUT_CM_DL = "/warehouse/staging01/engineering/cpm/hourly_cm_dl"
    val OUT_AMPLI = "/warehouse/staging01/engineering/cpm/hourly_ampli"
    val OUT_NODE = "/warehouse/staging01/engineering/cpm/hourly_node"
    val OUT_PV_CM_UL = "/warehouse/staging01/engineering/cpm/pivot_hourly_cm_ul"
    val OUT_PV_CM_DL = "/warehouse/staging01/engineering/cpm/pivot_hourly_cm_dl"
    val OUT_PV_AMPLI = "/warehouse/staging01/engineering/cpm/pivot_hourly_ampli"
    val OUT_PV_NODE = "/warehouse/staging01/engineering/cpm/pivot_hourly_node"

    // df box inventory
    spark.read.parquet(DIR_BOXINVTRY).filter("bequip='M ' and bxstatus='D'")
      .selectExpr(
        "regexp_replace(trim(bnumb),'[^a-zA-Z0-9]+','') mac"
        ,"trim(cust_acct) cust_acct"
        ,"trim(site_id) site_id"
        ,"trim(mfg) mfg"
      ).createOrReplaceTempView("v_box")

    // df house service group
    spark.read.parquet(DIR_HSG)
      .selectExpr(
        "trim(site_id) site_id"
        ,"case when length(trim(dist_ref))<1 or dist_ref is null then 'unknown' else trim(dist_ref) end amplifier"
      ).createOrReplaceTempView("v_hsg")

    // df housemaster
    spark.read.parquet(DIR_HOUSE)
      .selectExpr(
        "trim(site_id) site_id"
        ,"trim(fibernode) fibernode"
      ).createOrReplaceTempView("v_house")

    // df box equip mfg
    spark.read.parquet(DIR_BEQUIP)
      .selectExpr(
        "trim(mfg) mfg"
        ,"trim(docsis) docsis"
      )
      .filter("trim(bequip)='M'").createOrReplaceTempView("v_bequip")

    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    //                                            U P S T R E A M
    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    // df upstream
    spark.read.parquet(DIR_UL).filter("device_type='cm'")
      .selectExpr(
        "greatest(last_tried_epoch,epoch,status_on_cmts_epoch,online_status_epoch) ts"
        ,"from_unixtime(greatest(last_tried_epoch,epoch,status_on_cmts_epoch,online_status_epoch)/1000,'yyyyMMddHH') as h"
        ,"mac_address_text"
        ,"web_status"
        ,"nvl(frequency,0) as frequency"
        ,"nvl(snr,-99999) as snr"
        ,"nvl(power,99999) as power"
      ).createOrReplaceTempView("v_ul")

    // Query df upstream
    val qa01 = """
    select  b.cust_acct,
            a.h,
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
    where ts=(select max(ts) from v_ul where mac_address_text=a.mac_address_text and h=a.h)
    group by a.h,d.fibernode,c.amplifier,b.site_id,b.cust_acct,a.mac_address_text,a.web_status,e.docsis
    """
    // A row survives only if its ts equals the maximum ts for the same MAC and hour, so ties at
    // that ts all stay. Inner joins drop MACs with no box, service-group, housemaster or equipment
    // match. Missing snr and power were mapped to -99999 and 99999, which makes the label
    // 'unknown'. For example, SNR readings 280 and 265 give min 265, below 270, so 'low', and
    // freq_snr_normal_pct = round(100*1/2,2) = 50.0. Power above 510 counts as high for D3 and
    // above 550 otherwise.
    spark.sql(qa01).createOrReplaceTempView("v_ul_02")
    // The view is cached because the staging write, both rollups and the pivot all read it again.
    sqlContext.cacheTable("v_ul_02")

    // write df upstream to staging
    spark.sql("select * from v_ul_02")
      .coalesce(4).write.mode("overwrite").parquet(OUT_CM_UL + "/d=" + YYYYMMDD)

    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    //                                            D O W N S T R E A M
    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    // df downstream
    spark.read.parquet(DIR_DL).filter("device_type='cm' and interface_usage_by_cm in ('USED','UNDEFINED')")
      .selectExpr(
        "greatest(last_tried_epoch,epoch,status_on_cmts_epoch,online_status_epoch) ts"
        ,"from_unixtime(greatest(last_tried_epoch,epoch,status_on_cmts_epoch,online_status_epoch)/1000,'yyyyMMddHH') as h"
        ,"mac_address_text"
        ,"web_status"
        ,"nvl(frequency,0) as frequency"
        ,"nvl(snr,-99999) as snr"
        ,"nvl(power,99999) as power"
      ).createOrReplaceTempView("v_dl")

    // query df downstream
    val qb01 = """
    select  b.cust_acct,
            a.h,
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
    where ts=(select max(ts) from v_dl where mac_address_text=a.mac_address_text and h=a.h)
    group by a.h,d.fibernode,c.amplifier,b.site_id,b.cust_acct,a.mac_address_text,a.web_status,e.docsis
    """
    // Downstream uses fixed thresholds regardless of docsis: SNR at or above 320 is normal, and
    // power from -80 to 100 is normal. For example, powers -85 and 40 give max 40 (not high) and
    // min -85 (below -80), so 'low' with freq_power_normal_pct 50.0. The input was already
    // narrowed to interface_usage_by_cm USED or UNDEFINED.
    spark.sql(qb01).createOrReplaceTempView("v_dl_02")
    // This view is cached for the same reason as v_ul_02: it is read by the write, both rollups
    // and the pivot.
    sqlContext.cacheTable("v_dl_02")

    // write df downstream to staging
    spark.sql("select * from v_dl_02")
      .coalesce(4).write.mode("overwrite").parquet(OUT_CM_DL + "/d=" + YYYYMMDD)

    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    //                                            P R O C E S S
    //---------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------
    // create df ampli ---> join upstream and downstream per amplifier, then write to staging
    val qc01 = """
    select a.amplifier,
           a.h,
           a.fibernode,
           count(distinct a.mac_address_text) mac_u_populated,
           round(100*sum(case when a.snr!='normal' then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_us_pct,
           round(100*sum(case when a.power!='normal' then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_up_pct,
           round(100*sum(case when b.snr!='normal' then 1 else 0 end)/count(distinct b.mac_address_text),2) abnormal_ds_pct,
           round(100*sum(case when b.power!='normal' then 1 else 0 end)/count(distinct b.mac_address_text),2) abnormal_dp_pct,
           round(100*sum(case when a.web_status!='online' then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_status_pct
    from v_ul_02 a join v_dl_02 b on a.mac_address_text=b.mac_address_text and a.h=b.h
    group by a.h,a.fibernode,a.amplifier
    """
    // The inner join on MAC and hour keeps only MAC-hours present in both the upstream and
    // downstream results. Any label other than 'normal', including 'unknown', counts as abnormal.
    // Each percentage divides by the distinct MAC count, so 1 abnormal SNR among 4 MACs gives
    // 25.0.
    spark.sql(qc01).createOrReplaceTempView("v_ampli_abnormal")

    // prefix_h takes the last two characters of h, the hour, so an h ending in 07 becomes 'h_07'.
    // alarm is 1 only when some percentage is strictly above 50; exactly 50.0 leaves it 0. The
    // same string is executed again later for the amplifier pivot, recomputing from the cached
    // inputs.
    val qc01a = """select a.*,'h_' || substring(a.h,-2,2) prefix_h,
                   case
                     when (abnormal_us_pct > 50 or abnormal_up_pct > 50 or abnormal_ds_pct > 50 or abnormal_dp_pct > 50 or abnormal_status_pct > 50) then 1
                   else 0
                   end alarm
                   from v_ampli_abnormal a
                """
    // coalesce(4) caps each date directory at four output files without a full shuffle.
    spark.sql(qc01a).coalesce(4).write.mode("overwrite")
      .parquet(OUT_AMPLI + "/d=" + YYYYMMDD)

    // create df node
    val qc02 = """
    select a.fibernode,
           a.h,
           count(distinct a.mac_address_text) mac_u_populated,
           round(100*sum(case when a.snr!='normal' then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_us_pct,
           round(100*sum(case when a.power!='normal' then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_up_pct,
           round(100*sum(case when b.snr!='normal' then 1 else 0 end)/count(distinct b.mac_address_text),2) abnormal_ds_pct,
           round(100*sum(case when b.power!='normal' then 1 else 0 end)/count(distinct b.mac_address_text),2) abnormal_dp_pct,
           round(100*sum(case when a.web_status!='online' then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_status_pct
    from v_ul_02 a join v_dl_02 b on a.mac_address_text=b.mac_address_text and a.h=b.h
    group by a.h,a.fibernode
    """
    // This repeats the amplifier rollup but groups by hour and fibernode only, so all amplifiers
    // under a node are merged.
    spark.sql(qc02).createOrReplaceTempView("v_node_abnormal")
    // The node alarm uses a stricter bar: a percentage must exceed 75, so 75.0 itself gives 0.
    val qc02a = """select a.*,'h_' || substring(a.h,-2,2) prefix_h,
                   case
                     when (abnormal_us_pct > 75 or abnormal_up_pct > 75 or abnormal_ds_pct > 75 or abnormal_dp_pct > 75 or abnormal_status_pct > 75) then 1
                     else 0
                   end alarm
                   from v_node_abnormal a
                """
    // After this write, the pivots group each result by its identifying columns with one column
    // per prefix_h, holding the maximum abnormal or alarm value. An hour with no row for that key
    // stays null. qc01a and qc02a are executed again as SQL for their pivots.
    spark.sql(qc02a).coalesce(4).write.mode("overwrite")
      .parquet(OUT_NODE + "/d=" + YYYYMMDD)

    // create pivot
    //-- df ul
    spark.sql("select *,'h_' || substring(h,-2,2) prefix_h,"
      + "case when snr!='normal' or power!='normal' or web_status in ('offline','inaccessible','warning_inaccessible') then 1 else 0 end abnormal "
      +"from v_ul_02")
      .groupBy("fibernode","amplifier","mac_address_text","cust_acct").pivot("prefix_h")
      .max("abnormal").coalesce(4).write.mode("overwrite")
      .parquet(OUT_PV_CM_UL + "/d=" + YYYYMMDD)

    //-- df dl
    spark.sql("select *,'h_' || substring(h,-2,2) prefix_h,"
      + "case when snr!='normal' or power!='normal' or web_status in ('offline','inaccessible','warning_inaccessible') then 1 else 0 end abnormal "
      +"from v_dl_02")
      .groupBy("fibernode","amplifier","mac_address_text","cust_acct").pivot("prefix_h")
      .max("abnormal").coalesce(4).write.mode("overwrite")
      .parquet(OUT_PV_CM_DL + "/d=" + YYYYMMDD)

    //-- df ampli
    spark.sql(qc01a).groupBy("fibernode","amplifier").pivot("prefix_h")
      .max("alarm").coalesce(4).write.mode("overwrite")
      .parquet(OUT_PV_AMPLI + "/d=" + YYYYMMDD)

    //-- df node
    spark.sql(qc02a).groupBy("fibernode").pivot("prefix_h")
      .max("alarm").coalesce(4).write.mode("overwrite")
      .parquet(OUT_PV_NODE + "/d=" + YYYYMMDD)

    //--- uncache all table
    sqlContext.clearCache()

    // Add Partition to hive
    spark.sqlContext.sql("use engineering")
    // These run only after every write has finished. IF NOT EXISTS lets a rerun of a date that is
    // already registered pass. The date is spliced in unquoted, so it must be a bare value the
    // partition spec accepts.
    spark.sqlContext.sql(s"alter table cpm_hourly_cm_dl add if not exists partition(d=$YYYYMMDD)")
    // Each statement only registers the date's directory as a partition; it moves no data, so the
    // table layouts must match what was written above.
    spark.sqlContext.sql(s"alter table cpm_hourly_cm_ul add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_hourly_ampli add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_hourly_node add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_pivot_hourly_cm_ul add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_pivot_hourly_cm_dl add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_pivot_hourly_ampli add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_pivot_hourly_node add if not exists partition(d=$YYYYMMDD)")
    // Nothing in this job writes to these two tables; the statements only add the date's partition
    // entry to them.
    spark.sqlContext.sql(s"alter table cpm_daily_ul_raw add if not exists partition(d=$YYYYMMDD)")
    spark.sqlContext.sql(s"alter table cpm_daily_dl_raw add if not exists partition(d=$YYYYMMDD)")

    // Kill Spark Session
    spark.stop()
  }
}
