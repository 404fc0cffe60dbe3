/*
 * Defines exactly two phase values, IDLE and DEPLOYING, with no other data.
 */
package com.example.sdcarddeployer

enum class DeployPhase { IDLE, DEPLOYING }
