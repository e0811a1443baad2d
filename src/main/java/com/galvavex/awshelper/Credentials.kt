package com.galvavex.awshelper

/**
 * The last five fields may be null; the first five are required.
 */
data class Credentials(
    val region: String,
    val accessKey: String,
    val secretKey: String,
    val sessionToken: String,
    val bucket: String,
    val appSource: String? = null,
    val output: String? = null,
    val public: String? = null,
    val queueUrl: String? = null,
    val endpoint: String? = null,
)
