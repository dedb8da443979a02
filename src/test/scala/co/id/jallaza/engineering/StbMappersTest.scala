/*
 * Tests three set-top-box jobs that join viewing or app events of 2018-01-02 with the box
 * inventory, EPG names or box history. writeViewing supplies one set of channel events and EPG
 * rows to both channel tests. Each test removes its paths before and after through usingPaths.
 */
package co.id.jallaza.engineering

import java.io.File

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import JobSupport._

class StbMappersTest {
  private val channelUsage = "/warehouse/raw/engineering/smartbox/channel_usage"
  private val epg = "/warehouse/raw/engineering/epg/channel"

  /**
   * Box 123456789 ends 2018-01-01 on channel 11 and watches 12 at 08:00 and 13 at 13:00 on
   * 2018-01-02; box 987654321 ends the day before on 10 but opens 2018-01-02 on 14 at midnight;
   * box 555555555 stays on 12 from the day before, with no event on 2018-01-02.
   */
  private def writeViewing(): Unit = {
    withSpark(_.sql("""select * from values
        ('m1','A123456789','2018-01-01 20:00:00.0','10','123456789','20180101'),
        ('m1','A123456789','2018-01-01 22:00:00.0','11','123456789','20180101'),
        ('m1','A123456789','2018-01-02 08:00:00.0','12','123456789','20180102'),
        ('m1','A123456789','2018-01-02 13:00:00.0','13','123456789','20180102'),
        ('m2','A987654321','2018-01-01 23:00:00.0','10','987654321','20180101'),
        ('m2','A987654321','2018-01-02 00:00:00.0','14','987654321','20180102'),
        ('m3','A555555555','2018-01-01 21:00:00.0','12','555555555','20180101')
        as t(mac,sc,event_dt,channel,sc_1,d)""").write.partitionBy("d").parquet(channelUsage))
    // Channel 12 is renamed Twelve HD from 09:00 on 2018-01-02, yet viewings of 12 starting at
    // 00:00 and 08:00 still get Twelve. Channels 13 and 14 have no row and get a null name.
    writeLines(epg, "11,Eleven,news,2017-01-01 00:00:00.0", "12,Twelve,sport,2017-01-01 00:00:00.0", "12,Twelve HD,sport,2018-01-02 09:00:00.0")
  }

  @Test def appDailyMapperJoinsActiveSetTopBoxesOnTrimmedNumber(): Unit = {
    val (usage, boxes, out) = ("/warehouse/raw/engineering/smartbox/app_usage", "/warehouse/raw/amsp/boxinvtry", "/warehouse/staging01/smartbox/app_usage_customer")
    usingPaths(usage, boxes, out) {
      withSpark { spark =>
        spark.sql("""select * from values ('m1','A123456789','2018-01-02 10:00:00','Netflix','123456789'),
            ('m2','A222222222','2018-01-02 11:00:00','YouTube','222222222') as t(mac,sc,event_dt,pkg_name,sc_1)""")
          .write.parquet(usage + "/d=20180102")
        // ' 123456789 ' matches sc_1 123456789 only once trimmed. Box 222222222, whose row has
        // bequip 'M ' rather than '11', yields no output row.
        spark.sql("""select * from values (' 123456789 ','11','D','C1','S1'), ('222222222','M ','D','C2','S2')
            as t(bnumb,bequip,bxstatus,cust_acct,site_id)""").write.parquet(boxes)
      }

      STBAppDailyMapper.main(Array("20180102"))

      withSpark(spark => assertEquals(Seq("123456789,C1,Netflix,20180102"),
        rows(spark.read.parquet(out).select("sc_1", "cust_acct", "pkg_name", "d"))))
      assertTrue(new File(out + "/d=20180102/_SUCCESS").exists)
    }
  }

  @Test def channelDailyMapperCarriesViewingOverMidnightAndRegistersTheDay(): Unit = {
    val (boxes, out) = ("/warehouse/raw/amsp/boxinvtry", "/warehouse/staging01/smartbox/channel_usage_customer")
    usingPaths(channelUsage, epg, boxes, out) {
      writeViewing()
      withSpark(_.sql("select * from values (' 123456789','11','D','C1','S1'), ('987654321','11','D','C2','S2'), ('555555555','11','D','C3','S3') as t(bnumb,bequip,bxstatus,cust_acct,site_id)").write.parquet(boxes))
      applyHiveSchema()

      STBChannelDailyMapper.main(Array("20180102"))

      withHive { spark =>
        // Durations run to the box's next event or to 23:59:59. C1's carried 11 lasts from 00:00
        // to 08:00, 28800, then 12 until 13:00, 18000, and 13 to the day's end, 39599. C2's 10
        // leaves no midnight row since 14 starts at 00:00 itself. C3's 12, with no event that day,
        // fills 86399.
        assertEquals(Seq(
          "2018-01-02 00:00:00.0,11,Eleven,C1,28800",
          "2018-01-02 00:00:00.0,12,Twelve,C3,86399",
          "2018-01-02 00:00:00.0,14,null,C2,86399",
          "2018-01-02 08:00:00.0,12,Twelve,C1,18000",
          "2018-01-02 13:00:00.0,13,null,C1,39599"),
          rows(spark.sql("select event_dt,channel,channel_name,cust_acct,duration_second from engineering.stb_channel_customer where d='20180102'")))
        // Exactly one partition is registered, the day just run.
        assertEquals(Seq("d=20180102"), rows(spark.sql("show partitions engineering.stb_channel_customer")))
      }
    }
  }

  @Test def channelRemapperKeepsViewingWithinTheBoxHistoryWindow(): Unit = {
    val (boxHistory, out) = ("/warehouse/raw/amsp/histboxes", "/tmp/junk/test.stb.channel.remapped")
    usingPaths(channelUsage, epg, boxHistory, out) {
      writeViewing()
      // The box is swapped for another at noon, so its 13:00 viewing belongs to nobody.
      withSpark(_.sql("""select * from values (1,'C1','S1','','123456789','2017-01-01 00:00:00.0'),
          (2,'C1','S1','123456789','999999999','2018-01-02 12:00:00.0'), (3,'C2','S2','','987654321','2017-01-01 00:00:00.0'),
          (4,'C3','S3','','555555555','2017-01-01 00:00:00.0') as t(item_seq,cust_acct,site_id,boxold,boxnew,histdate)""")
        .write.parquet(boxHistory))

      // With the box swapped at noon, C1's 13:00 event is dropped. Its 08:00 viewing of 12 then
      // runs on to 23:59:59, 57599 seconds, instead of stopping at 13:00.
      STBChannelRemapper.main(Array(channelUsage, out, "20180102"))

      withSpark(spark => assertEquals(Seq(
        "2018-01-02 00:00:00.0,11,Eleven,C1,28800,20180102",
        "2018-01-02 00:00:00.0,12,Twelve,C3,86399,20180102",
        "2018-01-02 00:00:00.0,14,null,C2,86399,20180102",
        "2018-01-02 08:00:00.0,12,Twelve,C1,57599,20180102"),
        rows(spark.read.parquet(out).select("event_dt", "channel", "channel_name", "cust_acct", "duration_second", "d"))))
      // The day's directory gets a _SUCCESS marker once written.
      assertTrue(new File(out + "/d=20180102/_SUCCESS").exists)
    }
  }
}
