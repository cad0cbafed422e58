package ru.ixlevia.server.app

/**
 * How the operator deploys.
 */
enum class DeploymentMode { CLOUD, ONPREM }
