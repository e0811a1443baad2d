/*
 * Runs each AWSHelper job once, using the config file and the directory named as arguments, and
 * prints what each returns. The config is loaded first because every other call depends on it.
 */
package com.galvavex.awshelper.example

import com.galvavex.awshelper.AWSHelper
import java.io.File
import kotlin.io.path.createTempDirectory
import org.json.JSONObject

// Usage: Example CONFIG_JSON DIRECTORY. Does each job of AWSHelper once and prints what came back.
fun main(args: Array<String>) {
    // This must come before the other calls, since the test shows reads before initialize throw
    // IllegalStateException.
    AWSHelper.initialize(JSONObject(File(args[0]).readText()))
    println("paths: ${AWSHelper.getAppSourcePath()} ${AWSHelper.getOutputPath()} ${AWSHelper.getPublicPath()}")

    println("text ETag: ${AWSHelper.putObjectInS3("example", "hello.txt", "Hello, S3")}")
    val file = File.createTempFile("example", ".txt").apply { writeText("Hello from a file") }
    println("file ETag: ${AWSHelper.putObjectInS3("example", "file.txt", file)}")
    // Reads name an object by folder and name joined with a slash, so "example" plus "hello.txt"
    // is read back as "example/hello.txt".
    println("read as text: ${AWSHelper.getObjectFromS3("example/hello.txt")}")
    // use closes the stream once it is read, and ?. prints null when no stream comes back.
    println("read as stream: ${AWSHelper.getObjectFromS3File("example/file.txt")?.use { String(it.readBytes()) }}")

    AWSHelper.uploadDirectory(File(args[1]), "tree")
    val destination = createTempDirectory("example").toFile()
    // As the test checks, files land relative to the "tree" prefix, with no "tree" folder made in
    // destination.
    AWSHelper.downloadDirectory("tree", destination)
    destination.walk().filter { it.isFile }.forEach { println("downloaded: ${it.relativeTo(destination)}") }

    AWSHelper.sendMessage(JSONObject().put("example", "done"))
    println("message sent")
}
