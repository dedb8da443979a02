// Stand-in for Spark's spark-sql command (spark-hive-thriftserver), which is not served: runs each
// statement of a file through a Hive-enabled SparkSession with the project's settings.
package stubs

import scala.io.Source

import org.apache.spark.sql.SparkSession

object SparkSql {

  /** The statements of a script: '--' comments dropped, split on ';'. */
  def statements(file: String): Seq[String] = {
    val source = Source.fromFile(file)
    try source.getLines().map(_.replaceAll("--.*$", "")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty).toSeq
    finally source.close()
  }

  def main(args: Array[String]): Unit = args match {
    case Array("-f", file) =>
      val spark = SparkSession.builder().appName("spark-sql").enableHiveSupport().getOrCreate()
      try statements(file).foreach(s => spark.sql(s).collect().foreach(row => println(row.mkString("\t"))))
      finally spark.stop()
    case _ =>
      System.err.println("usage: stubs/spark-sql -f FILE")
      sys.exit(2)
  }
}
