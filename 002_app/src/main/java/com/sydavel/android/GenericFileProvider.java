/*
 * Subclasses the AndroidX FileProvider without adding behavior.
 */
package com.sydavel.android;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
