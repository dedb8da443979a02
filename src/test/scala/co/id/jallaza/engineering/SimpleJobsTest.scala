/*
 * Runs three small jobs end to end on files under /tmp/junk, each test deleting its paths before
 * and after through usingPaths, then reads the output back.
 */
package co.id.jallaza.engineering

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import JobSupport._

class SimpleJobsTest {

  @Test def test01WritesOneCsvRow(): Unit = usingPaths("/tmp/junk/test") {
    co.id.belsanor.test01.main(Array())
    withSpark(spark => assertEquals(Seq("1,2,3"), rows(spark.read.csv("/tmp/junk/test"))))
  }

  @Test def ticketPartitionerAppendsOnlyTicketsNewerThanTheFlag(): Unit = {
    val (in, out) = ("/tmp/junk/test.cpm.ticket", "/tmp/junk/test.cpm.ticket.out")
    usingPaths(in, out) {
      // reported goes in the fourteenth field; every ticket shares the same other fields.
      def ticket(id: String, reported: String) = s"network,tap,amp1,node1,hub1,desc,$id,type,open,cause,bahasa,english,1,$reported,team,act,2018-01-03 00:00:00,n"
      writeLines(in, ticket("T1", "2018-01-02 09:00:00"), ticket("T2", "2018-01-02 10:00:00"), ticket("T3", "2018-01-03 11:00:00"))
      // The flag holds the last reported time already taken. T2, reported exactly at it, is not
      // appended, so only strictly newer tickets pass.
      withSpark(_.sql("select timestamp'2018-01-02 10:00:00' last_ticketreported").write.parquet(out + "/.flagger"))

      CPMTicketPartitioner.main(Array(in, out))

      withSpark { spark =>
        assertEquals(Seq("T3,20180103"), rows(spark.read.parquet(out).select("ticketid", "d")))
        // The flag moves on to T3's reported time, the newest appended.
        assertEquals(Seq("2018-01-03 11:00:00.0"), rows(spark.read.parquet(out + "/.flagger")))
      }
    }
  }

  @Test def epgUpdaterAddsNewAndRenamedChannelsAndMarksVanishedOnes(): Unit = {
    val (master, join) = ("/tmp/junk/test.epg.master", "/tmp/junk/test.epg.join")
    usingPaths(master, join) {
      writeLines(master, "1,News,news,2018-01-01 00:00:00", "2,Sport,sport,2018-01-01 00:00:00", "3,Movie,movie,2018-01-01 00:00:00")
      // Against the master: channel 1 unchanged, 2 renamed, 3 gone and 4 new.
      writeLines(join, "1,News,news,2018-01-05 00:00:00", "2,Sport 2,sport,2018-01-05 00:00:00", "4,Kids,kids,2018-01-05 00:00:00")

      EPGUpdater.main(Array(master, join))

      val yesterday = java.time.LocalDate.now.minusDays(1)
      // Channel 1 keeps its single master row, and the rename of 2 adds a row beside the old one.
      // Channel 3 gains a '- NOT IN USE -' row ending at 23:59:59 of the day before the run, and 4
      // is added.
      withSpark(spark => assertEquals(Seq(
        "1,News,news,2018-01-01 00:00:00",
        "2,Sport 2,sport,2018-01-05 00:00:00",
        "2,Sport,sport,2018-01-01 00:00:00",
        s"3,- NOT IN USE -,none,$yesterday 23:59:59",
        "3,Movie,movie,2018-01-01 00:00:00",
        "4,Kids,kids,2018-01-05 00:00:00"), rows(spark.read.csv(master))))
      // The job's work path must be gone once it finishes.
      assertEquals(false, new File("/tmp/junk/tmp.engineering.epg.channel").exists)
    }
  }
}
