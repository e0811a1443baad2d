package com.galvavex.awshelper

/**
 * The last four fields may be null; the first five are required.
 */
data class Credentials(
    val region: String,
    val accessKey: String,
    val secretKey: String,
    val sessionToken: String,
    val bucket: String,
    val appSource: String? = null,
    val output: String? = null,
    val `public`: String? = null,
    val queueUrl: String? = null,
)
