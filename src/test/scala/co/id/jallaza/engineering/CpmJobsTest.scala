/*
 * Runs four CPM jobs through their own main methods and checks what they write to parquet, Hive
 * and Cassandra. Each test first deletes its paths through usingPaths. It then writes reference
 * tables and modem polls inside a withSpark session that is stopped before the job starts its own.
 * Next it truncates the Cassandra tables it asserts on, and only then calls main. The shared
 * fixtures come from writeReferences, which fills the paths in references, and from upstreamPolls
 * and downstreamPolls, built by cpmPolls; results are compared as sorted comma-joined strings.
 */
package co.id.jallaza.engineering

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.lit
import org.junit.jupiter.api.Test

import JobSupport._

class CpmJobsTest {
  private val boxes = "/warehouse/raw/amsp/boxinvtry"
  /**
   * writeReferences picks these paths by index 1 to 3, so their order must match the tables
   * written there; every test hands the whole list to usingPaths.
   */
  private val references = Seq(boxes, "/warehouse/raw/amsp/house_service_group", "/warehouse/raw/amsp/housemaster", "/warehouse/raw/amsp/box_m_bequip_mfg")

  /**
   * Three modems on node N1: M1 (a D3 modem) and M2 (a D2 one) behind amplifier AMP1, M3 behind
   * AMP2; M5, never polled, behind an amplifier of node N2 that is also named AMP1.
   */
  private def writeReferences(spark: SparkSession): Unit = {
    // Box MACs carry colons while the polls use bare hex, and the expected Cassandra row
    // C1,001A2B3C4D01 shows the jobs pair the two forms. The box with bequip '11' at S3 never
    // counts toward AMP2: in the hourly alarm test AMP2's percentages are only 0.0 and 100.0, with
    // M3 as its one modem.
    spark.sql("""select * from values ('00:1A:2B:3C:4D:01','M ','D','C1','S1','ARRIS'), ('00:1A:2B:3C:4D:02','M ','D','C2','S2','CISCO'),
        ('00:1A:2B:3C:4D:03','M ','D','C3','S3','ARRIS'), ('00:1A:2B:3C:4D:04','11','D','C4','S3','ARRIS'),
        ('00:1A:2B:3C:4D:05','M ','D','C5','S4','ARRIS') as t(bnumb,bequip,bxstatus,cust_acct,site_id,mfg)""").write.parquet(boxes)
    // S4 is named AMP1 like S1 and S2 but sits on N2 per the next table, so outputs keep AMP1,N1
    // and AMP1,N2 apart.
    spark.sql("select * from values ('S1','AMP1'), ('S2','AMP1'), ('S3','AMP2'), ('S4','AMP1') as t(site_id,dist_ref)").write.parquet(references(1))
    spark.sql("select * from values ('S1','N1'), ('S2','N1'), ('S3','N1'), ('S4','N2') as t(site_id,fibernode)").write.parquet(references(2))
    // Each modem's docsis comes through its mfg and bequip; at 11:00 M1 and M2 differ only in it,
    // and their power verdicts differ.
    spark.sql("select * from values ('ARRIS','D3','M'), ('CISCO','D2','M') as t(mfg,docsis,bequip)").write.parquet(references(3))
  }

  /**
   * Upstream polls of 2018-01-02: at 10:00 every modem is last seen offline (M1 online at 10:05,
   * with a power that its latest poll no longer has); at 11:00 all are online, M1 and M2 at power
   * 520, and M3 with a low snr.
   */
  private def upstreamPolls(spark: SparkSession): DataFrame = cpmPolls(spark,
    "('001A2B3C4D01','online','2018-01-02 10:05:00',300,520)", "('001A2B3C4D01','offline','2018-01-02 10:50:00',300,450)",
    "('001A2B3C4D02','offline','2018-01-02 10:30:00',300,450)", "('001A2B3C4D03','offline','2018-01-02 10:30:00',300,450)",
    "('001A2B3C4D01','online','2018-01-02 11:30:00',300,520)", "('001A2B3C4D02','online','2018-01-02 11:30:00',300,520)",
    "('001A2B3C4D03','online','2018-01-02 11:30:00',200,450)")

  /** The downstream polls at the same times, all with a normal snr and power. */
  private def downstreamPolls(spark: SparkSession): DataFrame =
    // Doubles keep snr and power typed as cpmPolls casts them, so the downstream frame has the
    // upstream layout.
    upstreamPolls(spark).withColumn("snr", lit(400.0)).withColumn("power", lit(0.0))

  @Test def miniBatchStatusJudgesEachMinuteAndAlarmsAmplifiersAboveHalf(): Unit = {
    val (up, down) = ("/tmp/junk/engineeringCPMUpstream", "/tmp/junk/engineeringCPMDownstream")
    // The staging output is removed too, so the parquet assertions see only this run's files.
    usingPaths(references ++ Seq(up, down, "/warehouse/staging01/engineering/cpm"): _*) {
      withSpark { spark =>
        writeReferences(spark)
        // M3's second reading of 11:30 has no snr.
        upstreamPolls(spark).union(cpmPolls(spark, "('001A2B3C4D03','online','2018-01-02 11:30:00',null,450)")).write.parquet(up)
        downstreamPolls(spark).write.parquet(down)
      }
      // Cleared so the rows read below hold only what this run writes.
      truncate("jallaza_cpm.hourly_alarm_up_by_cust_acct", "jallaza_cpm.hourly_alarm_by_ampli", "jallaza_cpm.hourly_alarm_by_node")

      CPMMiniBatchStatus.main(Array())

      // mi is the poll's minute and h its hour: M1's 10:05 poll at power 520 is judged high and
      // its 10:50 poll at 450 normal, each minute kept apart.
      withSpark(spark => assertEquals(Seq("001A2B3C4D01,201801021005,high", "001A2B3C4D01,201801021050,normal"),
        rows(spark.read.parquet("/warehouse/staging01/engineering/cpm/daily_cm_ul_status").filter("mac_address_text='001A2B3C4D01' and h='2018010210'")
          .select("mac_address_text", "mi", "power"))))
      // At 11:00 M1 and M2 both poll at power 520, yet only M1, the D3 modem, is high. M3's
      // readings of 200 and null snr yield unknown, not the low that 200 alone gives in the daily
      // batch test.
      assertEquals(Seq("C1,001A2B3C4D01,normal,high", "C2,001A2B3C4D02,normal,normal", "C3,001A2B3C4D03,unknown,normal"),
        cassandraRows("select cust_acct,mac_address_text,snr,power from jallaza_cpm.hourly_alarm_up_by_cust_acct where h='2018010211' allow filtering"))
      // AMP1 on N1 has one of M1 and M2 at abnormal power, 50.0, which gives alarm 0. AMP2's one
      // modem M3 has unknown snr, counted as abnormal, giving 100.0 and alarm 1. N2's AMP1, whose
      // M5 is never polled, has no row.
      assertEquals(Seq("AMP1,50.0,0.0,0", "AMP2,0.0,100.0,1"), cassandraRows(
        "select amplifier,abnormal_up_pct,abnormal_us_pct,alarm from jallaza_cpm.hourly_alarm_by_ampli where h='2018010211' allow filtering"))
      // N1 stays at alarm 0 even though its AMP2 alarms.
      assertEquals(Seq("N1,0"), cassandraRows("select fibernode,alarm from jallaza_cpm.hourly_alarm_by_node where h='2018010211' allow filtering"))
      // At 10:00 M1 has two minutes up and down, one at high power, one offline: each modem counts once.
      assertEquals(Seq("AMP1,50.0,100.0"), cassandraRows(
        "select amplifier,abnormal_up_pct,abnormal_status_pct from jallaza_cpm.hourly_alarm_by_ampli where amplifier='AMP1' and h='2018010210'"))
      // At 10:00 only M1 of N1's three modems had an abnormal power: 1 of 3 gives 33.33. All three
      // were last seen offline, which gives 100.0.
      assertEquals(Seq("N1,33.33,100.0,1"), cassandraRows(
        "select fibernode,abnormal_up_pct,abnormal_status_pct,alarm from jallaza_cpm.hourly_alarm_by_node where fibernode='N1' and h='2018010210'"))
    }
  }

  @Test def hourlyAlarmCountsSilentModemsAsPoweredOffAndReportsOutagesOnAChange(): Unit = {
    // The per-day status directories in the layout that CPMMiniBatchStatus writes, filled directly
    // so the hourly job runs on its own.
    val status = Seq("ul", "dl").map(s => s"/warehouse/staging01/engineering/cpm/daily_cm_${s}_status/d=20180102")
    val out = "/warehouse/staging02/engineering/cpm"
    usingPaths(references ++ status :+ out: _*) {
      // Every modem is online at 10:00; at 11:00 only M1 is heard from, offline.
      withSpark { spark =>
        writeReferences(spark)
        // M5 has no reading at either hour, and M2 and M3 none at 11:00. These silences, not M1's
        // offline, drive abnormal_power_off_pct.
        val readings = spark.sql("""select * from values ('001A2B3C4D01','2018010210','201801021010','online'),
            ('001A2B3C4D02','2018010210','201801021010','online'), ('001A2B3C4D03','2018010210','201801021010','online'),
            ('001A2B3C4D01','2018010211','201801021110','offline') as t(mac_address_text,h,mi,web_status)""")
          .selectExpr("*", "1 frequency_count", "300.0 snr_min", "300.0 snr_max", "450.0 power_min", "450.0 power_max", "'normal' snr", "'normal' power")
        // The same readings go to both the ul and the dl directory.
        status.foreach(readings.write.parquet)
      }
      truncate("jallaza_cpm.ampli_outage_by_day", "jallaza_cpm.node_outage_by_day")

      // One run per hour, 10:00 before 11:00. The expected 11:00 rows carry prev_alarm_outage 0,
      // matching the 10:00 alarm_outage of AMP1,N1 and AMP2,N1.
      CPMHourlyAlarm.main(Array("2018010210"))
      CPMHourlyAlarm.main(Array("2018010211"))

      withSpark { spark =>
        // At 11:00 AMP1,N1 has M1 heard, though offline, and M2 silent: 1 of 2 gives 50.0, which
        // here already sets alarm_outage. AMP1,N2 has only the silent M5, 100.0 at both hours.
        // AMP2,N1 goes from M3 online to silent.
        assertEquals(Seq("AMP1,N1,2018010210,0.0,0", "AMP1,N1,2018010211,50.0,1", "AMP1,N2,2018010210,100.0,1", "AMP1,N2,2018010211,100.0,1",
          "AMP2,N1,2018010210,0.0,0", "AMP2,N1,2018010211,100.0,1"),
          rows(spark.read.parquet(out + "/daily_ampli_status").select("amplifier", "fibernode", "h", "abnormal_power_off_pct", "alarm_outage")))
        // N2's AMP1 is out from the start and stays so; N1's AMP1 goes out at 11:00.
        assertEquals(Seq("AMP1,N1,2018010211,0", "AMP1,N2,2018010210,null", "AMP2,N1,2018010211,0"),
          rows(spark.read.parquet(out + "/daily_ampli_alarm").select("amplifier", "fibernode", "h", "prev_alarm_outage")))
        // Only hours whose alarm is 1 while the previous hour's is not appear, null where no
        // earlier hour exists. AMP1,N2 and N2 at 11:00 are absent, being already out at 10:00.
        assertEquals(Seq("N1,2018010211,0", "N2,2018010210,null"),
          rows(spark.read.parquet(out + "/daily_node_alarm").select("fibernode", "h", "prev_alarm_outage")))
      }
      // Unlike the alarm parquet, this table keeps every hour in outage, so AMP1,N2 appears at
      // both 10:00 and 11:00.
      assertEquals(Seq("20180102,2018010210,AMP1,N2", "20180102,2018010211,AMP1,N1", "20180102,2018010211,AMP1,N2", "20180102,2018010211,AMP2,N1"),
        cassandraRows("select * from jallaza_cpm.ampli_outage_by_day"))
      // Nodes follow the same rule: N2 at both hours, N1 from 11:00.
      assertEquals(Seq("20180102,2018010210,N2", "20180102,2018010211,N1", "20180102,2018010211,N2"), cassandraRows("select * from jallaza_cpm.node_outage_by_day"))
    }
  }

  @Test def dailyBatchStatusJudgesEachModemsLatestPollAndRegistersTheDay(): Unit = {
    val raw = Seq("/warehouse/raw/engineering/cpm/status_upstream", "/warehouse/raw/engineering/cpm/status_downstream")
    // Four hourly_ and four pivot_ directories, all deleted before and after so the rerun and the
    // assertions see only this day.
    val outputs = Seq("cm_ul", "cm_dl", "ampli", "node", "pivot_hourly_cm_ul", "pivot_hourly_cm_dl", "pivot_hourly_ampli", "pivot_hourly_node")
      .map(o => "/warehouse/staging01/engineering/cpm/" + (if (o.startsWith("pivot")) o else "hourly_" + o))
    usingPaths(references ++ raw ++ outputs: _*) {
      withSpark { spark =>
        writeReferences(spark)
        // zip pairs the upstream polls with status_upstream and the downstream polls with
        // status_downstream.
        for ((polls, dir) <- Seq(upstreamPolls(spark), downstreamPolls(spark)).zip(raw))
          // Renaming StatusOnCmtsTimestamp and dropping latest_ts gives the layout that
          // CPMStatusPartitioner is shown to write in the last test.
          polls.withColumnRenamed("StatusOnCmtsTimestamp", "status_on_cmts_epoch").drop("latest_ts").write.parquet(dir + "/d=20180102")
      }
      // Recreated with no partition registered, so the one d=20180102 partition found below comes
      // from the job.
      applyHiveSchema()

      CPMDailyBatchStatus.main(Array("20180102"))
      // A rerun of the day, its partitions already registered.
      CPMDailyBatchStatus.main(Array("20180102"))

      withHive { spark =>
        def table(query: String) = rows(spark.sql(query + " where d='20180102'"))
        // Each hour is judged on the modem's latest poll: M1 ends 10:00 offline at power 450, so
        // its earlier 520 does not make it high. At 11:00 M1's 520 is high and M3's snr 200 is
        // low.
        assertEquals(Seq(
          "2018010210,001A2B3C4D01,offline,normal,normal", "2018010210,001A2B3C4D02,offline,normal,normal",
          "2018010210,001A2B3C4D03,offline,normal,normal", "2018010211,001A2B3C4D01,online,normal,high",
          "2018010211,001A2B3C4D02,online,normal,normal", "2018010211,001A2B3C4D03,online,low,normal"),
          table("select h,mac_address_text,web_status,snr,power from engineering.cpm_hourly_cm_ul"))
        // AMP1 alarms at 10:00 with both modems offline, but not at 11:00 with one of two at high
        // power. AMP2's lone modem is abnormal at both hours. N2's AMP1, never polled, gets no
        // row.
        assertEquals(Seq("AMP1,2018010210,1", "AMP1,2018010211,0", "AMP2,2018010210,1", "AMP2,2018010211,1"),
          table("select amplifier,h,alarm from engineering.cpm_hourly_ampli"))
        assertEquals(Seq("N1,2018010210,1", "N1,2018010211,0"), table("select fibernode,h,alarm from engineering.cpm_hourly_node"))
        // h_10 and h_11 are 1 for an hour whose row above is offline or has an abnormal snr or
        // power; M2's all-normal 11:00 gives 0.
        assertEquals(Seq("001A2B3C4D01,1,1", "001A2B3C4D02,1,0", "001A2B3C4D03,1,1"),
          table("select mac_address_text,h_10,h_11 from engineering.cpm_pivot_hourly_cm_ul"))
        assertEquals(Seq("AMP1,1,0", "AMP2,1,1"), table("select amplifier,h_10,h_11 from engineering.cpm_pivot_hourly_ampli"))
        assertEquals(Seq("N1,1,0"), table("select fibernode,h_10,h_11 from engineering.cpm_pivot_hourly_node"))
        // Column 1 of show tables is the table name. Each cpm table must hold exactly one
        // partition after two runs of the day, and the name serves as the failure message.
        for (t <- spark.sql("show tables in engineering").collect().map(_.getString(1)).filter(_.startsWith("cpm")))
          assertEquals(Seq("d=20180102"), rows(spark.sql(s"show partitions engineering.$t")), t)
      }
    }
  }

  @Test def statusPartitionerRenamesTheCmtsEpochAndPartitionsByLatestTs(): Unit = {
    val (down, up) = ("/warehouse/raw/engineering/cpm/status_downstream", "/warehouse/raw/engineering/cpm/status_upstream")
    usingPaths("/tmp/junk/engineeringCPMDownstream", "/tmp/junk/engineeringCPMUpstream", down, up) {
      withSpark { spark =>
        // Polled at 00:00:30, so latest_ts and epoch fall on 2018-01-02 while the other epochs, a
        // minute earlier, fall on 2018-01-01. d=20180102 below shows the day follows the poll
        // time.
        val polls = cpmPolls(spark, "('001A2B3C4D5E','online','2018-01-02 00:00:30',300,450)")
        polls.write.parquet("/tmp/junk/engineeringCPMDownstream")
        // The upstream input lacks interface_usage_by_cm; the assertions below show the job keeps
        // each side's columns as given.
        polls.drop("interface_usage_by_cm").write.parquet("/tmp/junk/engineeringCPMUpstream")
      }

      // Reads the two /tmp/junk inputs and writes under the raw status paths.
      CPMStatusPartitioner.main(Array())

      withSpark { spark =>
        val (downstream, upstream) = (spark.read.parquet(down), spark.read.parquet(up))
        assertEquals(Seq("001A2B3C4D5E,20180102"), rows(downstream.select("mac_address_text", "d")))
        assertEquals(Seq("001A2B3C4D5E,20180102"), rows(upstream.select("mac_address_text", "d")))
        for (output <- Seq(downstream, upstream)) {
          assertTrue(output.columns.contains("status_on_cmts_epoch"))
          assertFalse(output.columns.contains("StatusOnCmtsTimestamp") || output.columns.contains("latest_ts"))
        }
        assertTrue(downstream.columns.contains("interface_usage_by_cm"))
        assertFalse(upstream.columns.contains("interface_usage_by_cm"))
      }
    }
  }
}
