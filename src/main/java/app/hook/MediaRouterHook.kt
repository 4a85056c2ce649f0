/*
 * Gives BinderServiceHook the IMediaRouterService interface name and the media_router service
 * name.
 */
package app.hook

import android.content.Context

class MediaRouterHook(hostContext: Context) :
    BinderServiceHook(
        "android.media.IMediaRouterService",
        "media_router",
        hostContext
    )
