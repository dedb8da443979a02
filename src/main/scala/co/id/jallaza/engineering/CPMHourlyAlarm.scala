/*
 * Computes hourly cable-modem, amplifier and fiber-node status and outage alarms for one hour
 * given as a ten-character YYYYMMDDHH argument, using Spark SQL over temporary views in one shared
 * session. Each modem's latest upstream and downstream reading in that hour is joined to active
 * modem inventory and site reference tables, and the result is written as per-modem status. Those
 * rows are aggregated per amplifier and per fiber node into abnormal percentages and an outage
 * flag, written to Parquet, and outage rows are also written to Cassandra. The day's saved status
 * is then reread so that only outage changes in this hour are written as alarms, which means each
 * status write must finish before its reread.
 */
package co.id.jallaza.engineering

import org.apache.spark.SparkConf
import org.apache.spark.sql.{SQLContext, SparkSession}
import org.apache.spark.sql.cassandra._
import com.datastax.spark.connector._
import org.apache.hadoop.fs.FileSystem
import org.apache.spark.sql.functions._

/*
 Calculate hourly alarm for engineering CPM system
*/
object CPMHourlyAlarm {

    /**
     * Expects the hour in args(0); with no argument, the args(0) read throws before any data is
     * touched.
     */
    def main(args: Array[String]) {

        val APPNAME = "CPM Hourly Alarm"

        /*** SPARK INIT ***/
        val conf = new SparkConf().setAppName(APPNAME)
        val spark = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
        val sc = spark.sparkContext
        // The SQLContext is used only for cacheTable and clearCache on views registered through
        // the same SparkContext.
        val sqlContext = new SQLContext(sc)
        import spark.implicits._

        // slice(0,8) keeps the day part, which selects the input partitions and fills the output
        // partition column d.
        val YYYYMMDDHH = args(0) // hour to process, formatted YYYYMMDDHH
        // Each input directory holds a whole day, so the upstream and downstream queries pick the
        // hour through column h.
        val DIR_DL = "/warehouse/staging01/engineering/cpm/daily_cm_dl_status/d=" + YYYYMMDDHH.slice(0,8)
        val DIR_UL = "/warehouse/staging01/engineering/cpm/daily_cm_ul_status/d=" + YYYYMMDDHH.slice(0,8)
        val DIR_BOXINVTRY = "/warehouse/raw/amsp/boxinvtry"
        val DIR_HSG = "/warehouse/raw/amsp/house_service_group"
        val DIR_HOUSE = "/warehouse/raw/amsp/housemaster"
        val DIR_BEQUIP = "/warehouse/raw/amsp/box_m_bequip_mfg"
        
        val DIR_OUT_CM_UL = "/warehouse/staging02/engineering/cpm/daily_cm_ul_status"
        val DIR_OUT_CM_DL = "/warehouse/staging02/engineering/cpm/daily_cm_dl_status"
        val DIR_OUT_AMPLI_STATUS = "/warehouse/staging02/engineering/cpm/daily_ampli_status"
        val DIR_OUT_AMPLI_ALARM = "/warehouse/staging02/engineering/cpm/daily_ampli_alarm"
        val DIR_OUT_NODE_STATUS = "/warehouse/staging02/engineering/cpm/daily_node_status"
        val DIR_OUT_NODE_ALARM = "/warehouse/staging02/engineering/cpm/daily_node_alarm"

        val fs = FileSystem.get(sc.hadoopConfiguration)
        
        /************************************************/
        /************ BEGIN OF CM STATUS ****************/
        /************************************************/
        
        spark.read.parquet(DIR_UL).createOrReplaceTempView("v_ul")
        spark.read.parquet(DIR_DL).createOrReplaceTempView("v_dl")
        // Keeps inventory rows whose bequip is "M" followed by one space, and strips every
        // non-alphanumeric character from the MAC, so "AA:BB-CC" becomes "AABBCC" to match
        // mac_address_text.
        spark.read.parquet(DIR_BOXINVTRY)
        .filter("bequip='M ' and bxstatus='D'")
        .selectExpr(
            "regexp_replace(trim(bnumb),'[^a-zA-Z0-9]+','') mac",
            "trim(cust_acct) cust_acct",
            "trim(site_id) site_id",
            "trim(mfg) mfg"
        )
        .createOrReplaceTempView("v_box")
        
        // A null dist_ref gives a null length, so the explicit null test is what maps it to
        // 'unknown', like blank values.
        spark.read.parquet(DIR_HSG)
        .selectExpr(
            "trim(site_id) site_id",
            "case when length(trim(dist_ref))<1 or dist_ref is null then 'unknown' else trim(dist_ref) end amplifier"
        )
        .createOrReplaceTempView("v_hsg")
        
        spark.read.parquet(DIR_HOUSE)
        .selectExpr(
            "trim(site_id) site_id",
            "trim(fibernode) fibernode"
        )
        .createOrReplaceTempView("v_house")
        
        // The filter runs after the projection but still sees bequip, because Spark resolves it
        // against the source columns.
        spark.read.parquet(DIR_BEQUIP)
        .selectExpr(
            "trim(mfg) mfg",
            "trim(docsis) docsis"
        )
        .filter("trim(bequip)='M'")
        .createOrReplaceTempView("v_bequip")
        
        /********* UPSTREAM ********/
        val qa01 = s"""
        select * from v_ul a where mi=(select max(mi) from v_ul where mac_address_text=a.mac_address_text and h='${YYYYMMDDHH}')
    """
        // The outer rows are matched on mi alone, so a row is kept when its mi equals that MAC's
        // largest mi among rows with this h. A MAC with no row in the hour gets a null maximum and
        // drops out, and tied mi values keep every tied row.
        spark.sql(qa01).createOrReplaceTempView("v_ul_01")
        
        // The left join keeps every inventory modem, and a modem with no reading this hour has
        // null mi, so power_off is 1. The inner joins drop modems whose site or mfg has no match,
        // and duplicate matches multiply rows.
        val qa02 = """
    select 
        a.cust_acct,
        a.mac mac_address_text,
        b.mi,
        d.fibernode,
        c.amplifier,
        a.site_id,
        b.web_status,
        e.docsis,
        b.frequency_count,
        b.snr_min,
        b.snr_max,
        b.power_min,
        b.power_max,
        b.snr,
        b.power,
        case when mi is null then 1 else 0 end power_off
    from v_box a left join v_ul_01 b on a.mac=b.mac_address_text
    join v_hsg c on a.site_id = c.site_id
    join  v_house d on a.site_id = d.site_id
    join v_bequip e on a.mfg = e.mfg
    """
        // Stamps the day as column d for partitioned writes and for grouping later.
        spark.sql(qa02).withColumn("d",lit(YYYYMMDDHH.slice(0,8))).createOrReplaceTempView("v_ul_02")
        
        /********* DOWNSTREAM ********/
        val qb01 = s"""
        select * from v_dl a where mi=(select max(mi) from v_dl where mac_address_text=a.mac_address_text and h='${YYYYMMDDHH}')
    """
        spark.sql(qb01).createOrReplaceTempView("v_dl_01")
        
        val qb02 = """
    select 
        a.cust_acct,
        a.mac mac_address_text,
        b.mi,
        d.fibernode,
        c.amplifier,
        a.site_id,
        b.web_status,
        e.docsis,
        b.frequency_count,
        b.snr_min,
        b.snr_max,
        b.power_min,
        b.power_max,
        b.snr,
        b.power,
        case when mi is null then 1 else 0 end power_off
    from v_box a left join v_dl_01 b on a.mac=b.mac_address_text
    join v_hsg c on a.site_id = c.site_id
    join v_house d on a.site_id = d.site_id
    join v_bequip e on a.mfg = e.mfg
    """
        spark.sql(qb02).withColumn("d",lit(YYYYMMDDHH.slice(0,8))).createOrReplaceTempView("v_dl_02")
        
        /********* PARQUET OUTPUTS ********/
        sqlContext.cacheTable("v_ul")
        // cacheTable is lazy, so the two writes below fill the cache that the amplifier and node
        // queries then reuse.
        sqlContext.cacheTable("v_ul_01")
        sqlContext.cacheTable("v_ul_02")
        sqlContext.cacheTable("v_dl")
        sqlContext.cacheTable("v_dl_01")
        sqlContext.cacheTable("v_dl_02")
        
        // Append mode means a rerun of the same hour adds a second copy of its rows.
        spark.sql("select * from v_ul_02").write.mode("append").partitionBy("d").parquet(DIR_OUT_CM_UL) //save upstream cm status
        spark.sql("select * from v_dl_02").write.mode("append").partitionBy("d").parquet(DIR_OUT_CM_DL) //save downstream cm status
        
        /************************************************/
        /************ BEGIN OF AMPLIFIER ****************/
        /************************************************/
        val qc01 = """
    SELECT
        a.amplifier,
        a.fibernode,
        count(distinct a.mac_address_text) num_of_mac_registered,
        count(a.mi) num_of_mac_populated,
        round(100*sum(case when a.snr!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_us_pct,
        round(100*sum(case when a.power!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_up_pct,
        round(100*sum(case when b.snr!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_ds_pct,
        round(100*sum(case when b.power!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_dp_pct,
        round(100*sum(case when a.web_status!='online' then 1 else 0 end)/count(a.mi),2) abnormal_status_pct,
        round(100*sum(case when a.power_off=1 then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_power_off_pct,
        a.d
    FROM v_ul_02 a JOIN v_dl_02 b ON a.mac_address_text=b.mac_address_text
    GROUP BY a.fibernode,a.amplifier,a.d
    """
        // Abnormal percentages divide by populated modems, count(a.mi), while power-off divides by
        // registered modems. Unpopulated rows have null web_status, and null != 'online' is null,
        // so they never count as abnormal status. Example: with 10 registered and 8 populated, 4
        // offline gives 50.0 and raises the outage flag, as do 5 powered-off modems.
        spark.sql(qc01)
        .withColumn("alarm_outage",when(col("abnormal_status_pct") >= 50 or col("abnormal_power_off_pct") >= 50,1).otherwise(0))
        .withColumn("h",lit(YYYYMMDDHH))
        .createOrReplaceTempView("v_ampli_01")
        // Cached because the view feeds both the Parquet write and the Cassandra write.
        sqlContext.cacheTable("v_ampli_01")
        spark.sql("select * from v_ampli_01").write.mode("append").partitionBy("d").parquet(DIR_OUT_AMPLI_STATUS)

        /********* CASSANDRA OUTPUT ********/
        spark.sql("select d,h,amplifier,fibernode from v_ampli_01 where alarm_outage=1").write
        .format("org.apache.spark.sql.cassandra")
        .mode("append")
        .options(Map("table" -> "ampli_outage_by_day", "keyspace" -> "jallaza_cpm"))
        .save()
        
        // reload the whole day's amplifier status to compare against the previous hour
        spark.catalog.dropTempView("v_ampli_01")
        // slice(0,11) is applied to "/d=" plus the hour and keeps "/d=" with the eight-character
        // day. The reread therefore covers every hour already appended that day, including the one
        // just written.
        spark.read.parquet(DIR_OUT_AMPLI_STATUS+s"/d=${YYYYMMDDHH}".slice(0,11)).createOrReplaceTempView("v_ampli_01")
        
        // lag takes the previous hour's alarm_outage for the same amplifier of the same fibernode.
        // A row is kept when an outage starts in the first hour seen that day (previous is null)
        // or when the state flips, since 0+1 or 1+0 is the only way the sum equals 1.
        val qc02 = """
        SELECT x.*
        FROM (SELECT a.*,lag(alarm_outage,1) over(partition by a.fibernode,a.amplifier order by a.h) prev_alarm_outage FROM v_ampli_01 a) x
        WHERE (x.alarm_outage=1 and x.prev_alarm_outage is null) or (x.alarm_outage+x.prev_alarm_outage)=1
    """
        // The window runs over the whole day first, and only then are rows cut to the current
        // hour, so lag can see the earlier hours. Partitions start at the day, so the first hour
        // of a day always has a null previous value.
        spark.sql(qc02)
        .filter(s"h = ${YYYYMMDDHH}")
        .withColumn("d",lit(YYYYMMDDHH.slice(0,8)))
        .write.mode("append").partitionBy("d")
        .parquet(DIR_OUT_AMPLI_ALARM)
        
        
        /************************************************/
        /************ BEGIN OF NODE *********************/
        /************************************************/
        val qd01 = """
    SELECT
        a.fibernode,
        count(distinct a.mac_address_text) num_of_mac_registered,
        count(a.mi) num_of_mac_populated,
        round(100*sum(case when a.snr!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_us_pct,
        round(100*sum(case when a.power!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_up_pct,
        round(100*sum(case when b.snr!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_ds_pct,
        round(100*sum(case when b.power!='normal' then 1 else 0 end)/count(a.mi),2) abnormal_dp_pct,
        round(100*sum(case when a.web_status!='online' then 1 else 0 end)/count(a.mi),2) abnormal_status_pct,
        round(100*sum(case when a.power_off=1 then 1 else 0 end)/count(distinct a.mac_address_text),2) abnormal_power_off_pct,
        a.d
    FROM v_ul_02 a JOIN v_dl_02 b ON a.mac_address_text=b.mac_address_text
    GROUP BY a.fibernode,a.d
    """
        // Same measures as the amplifier query, grouped by fiber node only, with a stricter outage
        // threshold of 90 percent. For example, 9 of 10 populated modems offline gives 90.0, which
        // raises the flag.
        spark.sql(qd01)
        .withColumn("alarm_outage",when(col("abnormal_status_pct") >= 90 or col("abnormal_power_off_pct") >= 90,1).otherwise(0))
        .withColumn("h",lit(YYYYMMDDHH))
        .createOrReplaceTempView("v_node_01")
        
        // Cached because the Parquet write and the Cassandra write both read the view.
        sqlContext.cacheTable("v_node_01")
        spark.sql("select * from v_node_01").write.mode("append").partitionBy("d").parquet(DIR_OUT_NODE_STATUS)

        /********* CASSANDRA OUTPUT ********/
        spark.sql("select d,h,fibernode from v_node_01 where alarm_outage=1").write
        .format("org.apache.spark.sql.cassandra")
        .mode("append")
        .options(Map("table" -> "node_outage_by_day", "keyspace" -> "jallaza_cpm"))
        .save()
        
        // reload the whole day's node status to compare against the previous hour
        spark.catalog.dropTempView("v_node_01")
        // Must come after the node status write above, or the current hour is absent and no node
        // alarm can be produced for it.
        spark.read.parquet(DIR_OUT_NODE_STATUS+s"/d=${YYYYMMDDHH}".slice(0,11)).createOrReplaceTempView("v_node_01")
        // Same transition rule as the amplifier alarms, but lag is partitioned by fiber node only.
        val qd02 = """
        SELECT x.*
        FROM (SELECT a.*,lag(alarm_outage,1) over(partition by a.fibernode order by a.h) prev_alarm_outage FROM v_node_01 a) x
        WHERE (x.alarm_outage=1 and x.prev_alarm_outage is null) or (x.alarm_outage+x.prev_alarm_outage)=1
    """
        // Only transitions whose h equals the processed hour are appended, partitioned by day.
        spark.sql(qd02)
        .filter(s"h = ${YYYYMMDDHH}")
        .withColumn("d",lit(YYYYMMDDHH.slice(0,8)))
        .write.mode("append").partitionBy("d")
        .parquet(DIR_OUT_NODE_ALARM)
        
        // Releases the cached views before the session stops.
        sqlContext.clearCache()
        spark.stop()
    }
}
