package co.id.belsanor

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession

object test01 {

  def main(args: Array[String]): Unit = {
    val APPNAME = "Test01"
    val conf = new SparkConf().setAppName(APPNAME)
    new SparkContext(conf)
    val spark = SparkSession.builder().config(conf).getOrCreate()

    // Overwrite mode lets a second run replace the output of the first.
    spark.sql("select 1 a,2 b,3 c").write.mode("overwrite").csv("/tmp/junk/test")

    spark.stop()
  }

}
