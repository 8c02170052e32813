/*
 * Subclasses FileProvider without change, so it behaves exactly as FileProvider.
 */
package com.galdalio.driver

import androidx.core.content.FileProvider

class ReceiptPhotoProvider : FileProvider()
