/*
 * Reads downstream and upstream CPM status rows from two parquet directories and registers each as
 * a temp view. It runs one SQL select per view and appends the result to its own warehouse
 * directory, partitioned by day. Each select renames one column and derives the day column d from
 * latest_ts. The downstream write runs before the upstream write, and both finish before the
 * session is stopped.
 */
package co.id.jallaza.engineering

import org.apache.spark.sql.SparkSession
import org.apache.spark.{SparkConf, SparkContext}

object CPMStatusPartitioner {
  def main(args: Array[String]): Unit = {
    val APPNAME = "CPM Status Partitioner"
    // Only the application name is set here, so the master and other settings come from the launch
    // environment.
    val conf = new SparkConf().setAppName(APPNAME)
    // The context is created first, and builder.getOrCreate then reuses it.
    val sc = new SparkContext(conf)
    val spark = SparkSession.builder().config(conf).getOrCreate()

    // The _01 and _02 suffixes pair with q01 and q02, which read the views registered from these
    // directories.
    val INPUT_DIR_01 = "/tmp/junk/engineeringCPMDownstream"
    val INPUT_DIR_02 = "/tmp/junk/engineeringCPMUpstream"
    // Each output root receives one subdirectory per distinct d value, such as d=yyyyMMdd, and
    // existing ones are added to rather than replaced.
    val OUTPUT_DOWNSTREAM = "/warehouse/raw/engineering/cpm/status_downstream"
    val OUTPUT_UPSTREAM = "/warehouse/raw/engineering/cpm/status_upstream"

    // These are the same downstream and upstream directories that CPMMiniBatchStatus reads.
    spark.read.parquet(INPUT_DIR_01)
      .createOrReplaceTempView("vCPMDownstream")
    // The view names given here must match the FROM clauses of q01 and q02 exactly, or spark.sql
    // fails to resolve them.
    spark.read.parquet(INPUT_DIR_02)
      .createOrReplaceTempView("vCPMUpstream")

    // StatusOnCmtsTimestamp is renamed to status_on_cmts_epoch. The partition d comes from
    // latest_ts in milliseconds, divided by 1000 and formatted in the session time zone. latest_ts
    // itself is not written. This downstream query keeps interface_usage_by_cm, while the upstream
    // one does not, so the two outputs have different schemas.
    val q01 = """
              SELECT mac_address,
                     mac_address_text,
                     ip_address,
                     ip_address_text,
                     device_type,
                     web_status,
                     device_status,
                     cmts_status,
                     cmts_ip_address,
                     last_tried_epoch,
                     epoch,
                     sysdescr,
                     serial_number,
                     mac_domain_index,
                     upstream_channel_set_id,
                     downstream_channel_set_id,
                     max_up_bandwidth,
                     max_down_bandwidth,
                     uptime,
                     StatusOnCmtsTimestamp status_on_cmts_epoch,
                     online_status_epoch,
                     lost_syncs,
                     docsis_capability,
                     config_file,
                     max_cpe,
                     ps_status,
                     if_index,
                     snr,
                     power,
                     modulation,
                     is_worst,
                     fec_correcteds,
                     fec_uncorrectables,
                     fec_unerroreds,
                     interface_usage_by_cm,
                     frequency,
                     impairment_status,
                     date_format(from_unixtime(latest_ts/1000),'yyyyMMdd') d
              FROM vCPMDownstream
    """
    // The write appends, so reprocessing the same input duplicates rows within the day's
    // partition.
    spark.sql(q01)
      .write
      .mode("append")
      .partitionBy("d")
      .parquet(OUTPUT_DOWNSTREAM)

    // Worked example for d: latest_ts 86400000 becomes 86400 seconds, which in a UTC session
    // formats as d=19700102. A null latest_ts gives a null d, and Spark writes those rows under
    // its default null partition directory.
    val q02 = """
              SELECT mac_address,
                     mac_address_text,
                     ip_address,
                     ip_address_text,
                     device_type,
                     web_status,
                     device_status,
                     cmts_status,
                     cmts_ip_address,
                     last_tried_epoch,
                     epoch,
                     sysdescr,
                     serial_number,
                     mac_domain_index,
                     upstream_channel_set_id,
                     downstream_channel_set_id,
                     max_up_bandwidth,
                     max_down_bandwidth,
                     uptime,
                     StatusOnCmtsTimestamp status_on_cmts_epoch,
                     online_status_epoch,
                     lost_syncs,
                     docsis_capability,
                     config_file,
                     max_cpe,
                     ps_status,
                     if_index,
                     snr,
                     power,
                     modulation,
                     is_worst,
                     fec_correcteds,
                     fec_uncorrectables,
                     fec_unerroreds,
                     frequency,
                     impairment_status,
                     date_format(from_unixtime(latest_ts/1000),'yyyyMMdd') d
              FROM vCPMUpstream a
    """
    // partitionBy takes d out of the parquet files and encodes it only in the directory name, so
    // readers recover d from the path.
    spark.sql(q02)
      .write
      .mode("append")
      .partitionBy("d")
      .parquet(OUTPUT_UPSTREAM)

    // Each write is an action that completes before returning, so stopping here comes after both
    // outputs are fully written.
    spark.stop()
  }

}
