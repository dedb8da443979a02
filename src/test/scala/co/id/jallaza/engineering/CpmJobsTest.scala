package co.id.jallaza.engineering

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import JobSupport._

class CpmJobsTest {

  @Test def statusPartitionerRenamesTheCmtsEpochAndPartitionsByLatestTs(): Unit = {
    val (down, up) = ("/warehouse/raw/engineering/cpm/status_downstream", "/warehouse/raw/engineering/cpm/status_upstream")
    usingPaths("/tmp/junk/engineeringCPMDownstream", "/tmp/junk/engineeringCPMUpstream", down, up) {
      withSpark { spark =>
        val polls = cpmPolls(spark, "('001A2B3C4D5E','online','2018-01-02 00:00:30',300,450)")
        polls.write.parquet("/tmp/junk/engineeringCPMDownstream")
        polls.drop("interface_usage_by_cm").write.parquet("/tmp/junk/engineeringCPMUpstream")
      }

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
