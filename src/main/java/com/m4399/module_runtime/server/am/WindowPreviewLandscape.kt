/*
 * A separate activity class that reuses all of WindowPreview's behaviour unchanged.
 */
package com.m4399.module_runtime.server.am

class WindowPreviewLandscape : WindowPreview()
