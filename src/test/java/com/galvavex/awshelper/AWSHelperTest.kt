/*
 * Tests AWSHelper end to end against local S3 and SQS endpoints: failure before initialize, the
 * configured paths, object put and get, directory round trips and message sending. AWSHelper keeps
 * one shared state for the whole JVM, so order 1 runs before initialize in order 2, and the
 * order-3 tests depend on that setup. sendsMessageOnlyWithQueueUrl reinitializes without queueUrl
 * and then restores the full config.
 */
package com.galvavex.awshelper

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.amazonaws.services.sqs.model.ReceiveMessageRequest
import java.io.File
import kotlin.io.path.createTempDirectory
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows

// Runs against the stand-ins that stubs/aws-local starts. AWSHelper is one object for the JVM,
// so the reads before initialize run first.
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AWSHelperTest {
    /**
     * JUnit makes a new instance per test by default, so this file is read again, relative to the
     * working directory, for each test.
     */
    private val config = JSONObject(File("example/config.json").readText())

    @Test
    @Order(1)
    fun readBeforeInitializeThrows() {
        assertFalse(AWSHelper.isInitialized())
        assertThrows<IllegalStateException> { AWSHelper.getObjectFromS3("any") }
        // Both read forms must fail the same way, so the key never matters here.
        assertThrows<IllegalStateException> { AWSHelper.getObjectFromS3File("any") }
    }

    @Test
    @Order(2)
    fun initializeReadsConfiguration() {
        AWSHelper.initialize(config)
        val paths = listOf(AWSHelper.getAppSourcePath(), AWSHelper.getOutputPath(), AWSHelper.getPublicPath())
        // These must match the path settings in example/config.json.
        assertEquals(listOf("app", "output", "public"), paths)
    }

    @Test
    @Order(3)
    fun storesAndReadsObjects() {
        val file = File.createTempFile("object", ".txt").apply { writeText("text") }
        val tag = AWSHelper.putObjectInS3("docs", "a.txt", "text")
        assertNotNull(tag)
        // Equal ETags for the same text show that the string and file uploads stored the same
        // bytes.
        assertEquals(tag, AWSHelper.putObjectInS3("docs", "b.txt", file))
        assertEquals("text", AWSHelper.getObjectFromS3("docs/a.txt"))
        assertEquals("text", AWSHelper.getObjectFromS3File("docs/b.txt")!!.use { String(it.readBytes()) })
    }

    @Test
    @Order(3)
    fun uploadsAndDownloadsDirectoryFlattened() {
        val source = createTempDirectory().toFile()
        // The subdirectory checks that nesting survives under the prefix.
        File(source, "sub").mkdir()
        File(source, "top.txt").writeText("top")
        File(source, "sub/inner.txt").writeText("inner")
        AWSHelper.uploadDirectory(source, "tree")
        val destination = createTempDirectory().toFile()
        AWSHelper.downloadDirectory("tree", destination)
        assertEquals("top", File(destination, "top.txt").readText())
        assertEquals("inner", File(destination, "sub/inner.txt").readText())
        // The prefix itself is stripped and never becomes a folder in destination.
        assertFalse(File(destination, "tree").exists())
        val bucket = createTempDirectory().toFile()
        AWSHelper.downloadDirectory("", bucket)
        // This download keeps the full key, tree/top.txt, unlike the prefixed one above.
        assertEquals("top", File(bucket, "tree/top.txt").readText())
        // No transfer thread outlives its transfer, or the JVM never exits.
        Thread.getAllStackTraces().keys.filter { !it.isDaemon && it.name.startsWith("s3-transfer") }
            .forEach { it.join(5000); assertFalse(it.isAlive, it.name) }
    }

    @Test
    @Order(3)
    fun sendsMessageOnlyWithQueueUrl() {
        // Copying through toString leaves the shared config untouched, and sending without
        // queueUrl must not throw.
        AWSHelper.initialize(JSONObject(config.toString()).apply { remove("queueUrl") })
        AWSHelper.sendMessage(JSONObject().put("sent", false))

        AWSHelper.initialize(config)
        val body = JSONObject().put("sent", true)
        AWSHelper.sendMessage(body)
        // A separate client reads the queue directly at the local endpoint with static
        // credentials.
        val queue = AmazonSQSClientBuilder.standard()
            .withEndpointConfiguration(EndpointConfiguration("http://127.0.0.1:9324", "us-east-1"))
            .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials("local", "local"))).build()
        // Long polling waits up to 20 seconds for the message instead of returning empty at once.
        val request = ReceiveMessageRequest(config.getString("queueUrl")).withWaitTimeSeconds(20)
        // receiveMessage returns at most one message by default, and its body must equal the JSON
        // text that was sent.
        assertEquals(listOf(body.toString()), queue.receiveMessage(request).messages.map { it.body })
    }
}
