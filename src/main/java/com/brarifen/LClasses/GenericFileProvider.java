package com.brarifen.LClasses;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
