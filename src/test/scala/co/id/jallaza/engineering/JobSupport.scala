package co.id.jallaza.engineering

import java.io.{File, FileInputStream}
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties

import scala.collection.JavaConverters._

import com.datastax.oss.driver.api.core.CqlSession
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Runs the jobs' own main with the project's settings, as stubs/spark-submit does, on input that
 * the tests write under the jobs' own paths and remove afterwards.
 */
object JobSupport {
  private val settings = new Properties()
  settings.load(new FileInputStream("conf/spark-defaults.conf"))
  settings.asScala.foreach { case (key, value) => System.setProperty(key, value.trim) }
  // The tests keep a metastore of their own, apart from the one that a user's runs fill.
  System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=target/metastore_db;create=true")
  System.setProperty("spark.sql.warehouse.dir", new File("target/hive-warehouse").getAbsolutePath)

  def withSpark[T](body: SparkSession => T): T = session(SparkSession.builder())(body)

  def withHive[T](body: SparkSession => T): T = session(SparkSession.builder().enableHiveSupport())(body)

  private def session[T](builder: SparkSession.Builder)(body: SparkSession => T): T = {
    val spark = builder.getOrCreate()
    try body(spark) finally spark.stop()
  }

  /** The engineering database afresh, as the schema file makes it, with no partition registered. */
  def applyHiveSchema(): Unit = withHive { spark =>
    spark.sql("drop database if exists engineering cascade")
    stubs.SparkSql.statements("src/main/resources/schema/hive-engineering.sql").foreach(spark.sql)
  }

  /** Runs body with the given paths removed before and after it. */
  def usingPaths(paths: String*)(body: => Unit): Unit = {
    paths.foreach(p => FileUtils.deleteQuietly(new File(p)))
    try body finally paths.foreach(p => FileUtils.deleteQuietly(new File(p)))
  }

  def writeLines(dir: String, lines: String*): Unit = {
    new File(dir).mkdirs()
    Files.write(new File(dir, "part-00000.csv").toPath, lines.asJava)
  }

  /**
   * Modem polls in the raw CPM status layout, from rows of (mac_address_text, web_status, poll
   * time, snr, power): latest_ts and epoch are the poll time, the other epochs a minute earlier.
   * The columns that no job reads are left null.
   */
  def cpmPolls(spark: SparkSession, polls: String*): DataFrame = {
    val unread = "mac_address,ip_address,ip_address_text,device_status,cmts_status,cmts_ip_address,sysdescr,serial_number," +
      "mac_domain_index,upstream_channel_set_id,downstream_channel_set_id,max_up_bandwidth,max_down_bandwidth,uptime," +
      "lost_syncs,docsis_capability,config_file,max_cpe,ps_status,if_index,modulation,is_worst,fec_correcteds," +
      "fec_uncorrectables,fec_unerroreds,impairment_status"
    val epochs = Seq("epoch", "latest_ts").map(c => s"unix_timestamp(polled)*1000 $c") ++
      Seq("last_tried_epoch", "StatusOnCmtsTimestamp", "online_status_epoch").map(c => s"unix_timestamp(polled)*1000-60000 $c")
    spark.sql(s"select * from values ${polls.mkString(",")} as t(mac_address_text,web_status,polled,snr,power)")
      .selectExpr(Seq("mac_address_text", "web_status", "cast(snr as double) snr", "cast(power as double) power",
        "'cm' device_type", "'USED' interface_usage_by_cm", "cast(300 as bigint) frequency") ++ epochs ++
        unread.split(",").map(c => s"cast(null as string) $c"): _*)
  }

  /** A session to the Cassandra node in the settings, with the jobs' keyspaces made. */
  lazy val cassandra: CqlSession = {
    val host = new InetSocketAddress(settings.getProperty("spark.cassandra.connection.host"), 9042)
    val session = CqlSession.builder().addContactPoint(host).withLocalDatacenter("datacenter1").build()
    stubs.SparkSql.statements("src/main/resources/schema/cassandra.cql").foreach(session.execute)
    session
  }

  def truncate(tables: String*): Unit = tables.foreach(t => cassandra.execute(s"truncate $t"))

  /** A CQL query's rows, each as its columns' values joined by commas, in order. */
  def cassandraRows(query: String): Seq[String] =
    cassandra.execute(query).asScala.map(row => (0 until row.size).map(row.getObject).mkString(",")).toSeq.sorted

  /** A query's rows, each as its columns' values joined by commas, in order. */
  def rows(df: DataFrame): Seq[String] = df.collect().map(_.mkString(",")).toSeq.sorted
}
