/*
 * Holds one shared pair of S3 and SQS clients, built by initialize from a JSON config, and sends
 * every object read, write, directory transfer and queue message through the configured bucket and
 * queue. initialize must run before any other call: the clients and the Credentials record are
 * lateinit, so earlier use throws. Directory transfers wrap the shared S3 client in a short-lived
 * TransferManager and shut down only that manager afterwards. The path getters and sendMessage
 * read their settings from the same Credentials record.
 */
package com.galvavex.awshelper

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.s3.transfer.TransferManager
import com.amazonaws.services.s3.transfer.TransferManagerBuilder
import com.amazonaws.services.sqs.AmazonSQS
import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.amazonaws.services.sqs.model.SendMessageRequest
import java.io.File
import java.io.InputStream
import org.json.JSONObject

object AWSHelper {
    private lateinit var client: AmazonS3
    private lateinit var sqs: AmazonSQS
    private lateinit var credentials: Credentials

    fun initialize(configJSON: JSONObject) {
        // optString gives an empty string for a missing key, so every field here is non-null. The
        // arguments are positional and follow the Credentials constructor order, with publicPath
        // filling public.
        credentials = Credentials(
            configJSON.optString("region"),
            configJSON.optString("accessKeyId"),
            configJSON.optString("secretAccessKey"),
            configJSON.optString("sessionToken"),
            configJSON.optString("bucket"),
            configJSON.optString("appSource"),
            configJSON.optString("output"),
            configJSON.optString("publicPath"),
            configJSON.optString("queueUrl"),
            configJSON.optString("endpoint"),
        )

        client =
            AmazonS3ClientBuilder
                .standard()
                // An endpoint, when set, replaces the region's AWS endpoint; region then signs.
                .let {
                    if (credentials.endpoint.isNullOrEmpty()) it.withRegion(credentials.region)
                    else it.withEndpointConfiguration(EndpointConfiguration(credentials.endpoint, credentials.region))
                }
                .withCredentials(
                    AWSStaticCredentialsProvider(
                        BasicSessionCredentials(
                            credentials.accessKey,
                            credentials.secretKey,
                            credentials.sessionToken,
                        ),
                    ),
                ).build()

        // SQS always finds its endpoint from the region alone; the custom endpoint applies only to
        // S3.
        sqs =
            AmazonSQSClientBuilder
                .standard()
                .withRegion(credentials.region)
                .withCredentials(
                    AWSStaticCredentialsProvider(
                        BasicSessionCredentials(
                            credentials.accessKey,
                            credentials.secretKey,
                            credentials.sessionToken,
                        ),
                    ),
                ).build()
    }

    fun getObjectFromS3(objectKey: String): String? {
        if (!::client.isInitialized) throw IllegalStateException("S3 not initialized")
        val s3Object = client.getObject(credentials.bucket, objectKey)
        // Reads the whole object into memory as one string, decoded as UTF-8 by Kotlin's default.
        return s3Object.objectContent.bufferedReader().readText()
    }

    fun getObjectFromS3File(objectKey: String): InputStream? {
        if (!::client.isInitialized) throw IllegalStateException("S3 not initialized")
        val s3Object = client.getObject(credentials.bucket, objectKey)
        // Returns the open stream; the caller reads it and closes it.
        return s3Object.objectContent
    }

    fun downloadDirectory(
        sourceObjectKey: String,
        destinationDir: File,
    ) {
        val transferManager: TransferManager =
            TransferManagerBuilder
                .standard()
                .withS3Client(client)
                .build()

        // Each object under the prefix lands at destinationDir plus its full key. For example,
        // with key "site/dist", the object "site/dist/a.js" arrives at
        // destinationDir/site/dist/a.js.
        val download = transferManager.downloadDirectory(credentials.bucket, sourceObjectKey, destinationDir)
        download.waitForCompletion()
        // Ends the transfer threads but keeps the shared S3 client.
        transferManager.shutdownNow(false)
        // An empty key downloads the whole bucket straight into destinationDir: nothing to move.
        if (sourceObjectKey.isEmpty()) return

        // Move the downloaded directory to the destination
        val downloadedDirectory = File(destinationDir, sourceObjectKey)
        // Lifts the prefix folder's contents up to destinationDir, replacing files that already
        // exist. In the example, a.js ends at destinationDir/a.js, and then the site/dist copy is
        // deleted.
        downloadedDirectory.copyRecursively(destinationDir, overwrite = true)
        downloadedDirectory.deleteRecursively()
    }

    fun uploadDirectory(
        sourceDir: File,
        destinationObjectKey: String,
    ) {
        val transferManager: TransferManager =
            TransferManagerBuilder
                .standard()
                .withS3Client(client)
                .build()

        // The final true includes subdirectories; each file's key is destinationObjectKey followed
        // by its path relative to sourceDir.
        val upload = transferManager.uploadDirectory(credentials.bucket, destinationObjectKey, sourceDir, true)
        upload.waitForCompletion()
        transferManager.shutdownNow(false)
    }

    /**
     * Joins path and key with a slash, so "out" and "a.json" give the key "out/a.json". It returns
     * the ETag that S3 reports, and unlike the getters it has no explicit initialization check.
     */
    fun putObjectInS3(
        s3Path: String,
        objectKey: String,
        content: String,
    ): String? = client.putObject(credentials.bucket, "$s3Path/$objectKey", content).eTag

    fun putObjectInS3(
        s3Path: String,
        objectKey: String,
        file: File,
    ): String? = client.putObject(credentials.bucket, "$s3Path/$objectKey", file).eTag

    fun getAppSourcePath(): String? = credentials.appSource

    fun getOutputPath(): String? = credentials.output

    fun getPublicPath(): String? = credentials.public

    /**
     * Checks only the Credentials record, which initialize assigns before it builds either client.
     */
    fun isInitialized(): Boolean = ::credentials.isInitialized

    fun sendMessage(body: JSONObject) {
        // When no queue URL is configured, the message is dropped without error.
        if (!credentials.queueUrl.isNullOrEmpty()) {
            // The five-second delay keeps the message hidden from consumers for that long after it
            // is sent.
            val msgRequest =
                SendMessageRequest()
                    .withQueueUrl(credentials.queueUrl)
                    .withMessageBody(body.toString())
                    .withDelaySeconds(5)
            sqs.sendMessage(msgRequest)
        }
    }
}
