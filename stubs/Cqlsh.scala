// Stand-in for Cassandra's cqlsh, which is not served: runs each statement of a file through the
// Cassandra driver that the Spark connector brings, and prints the rows that each returns.
package stubs

import java.net.InetSocketAddress

import scala.collection.JavaConverters._

import com.datastax.oss.driver.api.core.CqlSession

object Cqlsh {

  def main(args: Array[String]): Unit = {
    val (host, file) = args match {
      case Array("-f", file) => ("127.0.0.1", file)
      case Array(host, "-f", file) => (host, file)
      case _ =>
        System.err.println("usage: stubs/cqlsh [HOST] -f FILE")
        sys.exit(2)
    }
    val session = CqlSession.builder().addContactPoint(new InetSocketAddress(host, 9042)).withLocalDatacenter("datacenter1").build()
    try SparkSql.statements(file).foreach { statement =>
      session.execute(statement).asScala.foreach(row => println((0 until row.size).map(row.getObject).mkString("\t")))
    } finally session.close()
  }
}
