/*
 * Subclasses FileProvider without changes, giving a distinct provider class to declare.
 */
package com.galdalio.driver

import androidx.core.content.FileProvider

class DriverUpdateProvider : FileProvider()
