/*
 * Tests three partitioner jobs that read comma-separated events and write parquet split into
 * d=yyyyMMdd directories. checkPartitions writes the events, runs the job and compares the chosen
 * columns. It also checks that 2018-01-01 gets no _SUCCESS marker while 2018-01-02 gets one.
 */
package co.id.jallaza.engineering

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import JobSupport._

class PartitionersTest {
  private val in = "/tmp/junk/test.stb.usage"
  private val out = "/tmp/junk/test.stb.usage.out"
  /**
   * The sc 'A123 456 789X' comes out as sc_1 123456789, letters and spaces gone, and the two
   * events straddle midnight into two days.
   */
  private val stbEvents = Seq("mac1,A123 456 789X,2018-01-01 23:00:00,tv1", "mac1,A123 456 789X,2018-01-02 08:00:00,tv2")

  /** Events on two days: both partitions are written, and only the second day is marked done. */
  private def checkPartitions(in: String, out: String, events: Seq[String], columns: Seq[String], expected: Seq[String])(run: => Unit): Unit =
    usingPaths(in, out) {
      writeLines(in, events: _*)
      run
      withSpark(spark => assertEquals(expected, rows(spark.read.parquet(out).select(columns.head, columns.tail: _*))))
      assertEquals(false, new File(out + "/d=20180101/_SUCCESS").exists)
      assertEquals(true, new File(out + "/d=20180102/_SUCCESS").exists)
    }

  @Test def appPartitioner(): Unit =
    checkPartitions(in, out, stbEvents, Seq("sc_1", "d", "pkg_name"), Seq("123456789,20180101,tv1", "123456789,20180102,tv2")) {
      STBAppPartitioner.main(Array(in, out, "20180102"))
    }

  @Test def channelPartitioner(): Unit =
    checkPartitions(in, out, stbEvents, Seq("sc_1", "d", "channel"), Seq("123456789,20180101,tv1", "123456789,20180102,tv2")) {
      STBChannelPartitioner.main(Array(in, out, "20180102"))
    }

  @Test def fmxPartitionerMarksTheLatestDay(): Unit =
    checkPartitions("/tmp/junk/engineering.fmx.channel_usage", "/warehouse/raw/engineering/fmx/channel_usage",
      Seq("10.0.0.1,7,News,2018-01-01 23:00:00,2018-01-01 23:30:00", "10.0.0.1,8,Sport,2018-01-02 08:00:00,2018-01-02 09:00:00"),
      Seq("channel_id", "date_start", "d"), Seq("7,2018-01-01 23:00:00,20180101", "8,2018-01-02 08:00:00,20180102")) {
      // Takes no arguments, working on fixed paths, and still marks only 2018-01-02, the latest
      // day in its input.
      FMXChannelPartitioner.main(Array())
    }
}
