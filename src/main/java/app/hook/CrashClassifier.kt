/*
 * Decides whether a crash should be ignored by running its stack text through an ordered table of
 * string-matching filters, then builds the result for a match. matches walks the table and
 * remembers the priority of the first filter that fires, and handle reads that remembered value.
 * So handle must follow a true result from matches on the same instance. The filters never see
 * each other and only the first hit counts, so a stack that fits several filters takes the
 * priority of whichever was registered earliest.
 */
package app.hook

import kotlin.Function2

class CrashClassifier : ExceptionHandler {

    //key 异常独特标识  value 处理优先级
    private val filterPriorities = mutableMapOf<Function2<Throwable?, String, Boolean>, Int>()
    /**
     * Priority of the last successful match; starts at 2 and is only overwritten by matches, never
     * reset when nothing matches.
     */
    private var lastPriority = 2
    // 注册异常过滤判断规则

    init {
        filterPriorities[RuntimeShutdownThreadMatcher::matches] = 2
        filterPriorities[AccsServiceFilter::matches] = 2
        filterPriorities[UnableToAddWindowFilter] = 2
        filterPriorities[ServiceStartBackgroundFilter::matches] = 2
        filterPriorities[DecorViewDetachedFilter] = 0
        filterPriorities[NotifyServiceStartMatcher::matches] = 2
        filterPriorities[SplashAdShowFilter::matches] = 2
        filterPriorities[UnwindCrashFilter] = 2
        filterPriorities[TalkWithDriverFilter] = 2
        filterPriorities[ToastWindowFilter] = 2
        filterPriorities[CppJsCompileFilter] = 2
        filterPriorities[RemoveViewsSplashFilter] = 2
        filterPriorities[CsjSignal11Filter] = 2
        filterPriorities[DialogDismissFilter] = 2
        filterPriorities[IsAtLeastSFilter] = 2
        filterPriorities[NullReferenceFilter] = 2
        filterPriorities[ReactNativeClosedObjectMatcher::matches] = 2
        filterPriorities[ServiceExplicitIntentMatcher::matches] = 2
        filterPriorities[ReactNativeCommunityClosedMatcher::matches] = 2
        filterPriorities[Mob4399InterstitialExtremeMatcher::matches] = 2
        filterPriorities[PostDelayedNullMatcher::matches] = 2
        filterPriorities[BinderIncorrectInterfaceMatcher::matches] = 2
        filterPriorities[PlayCoreBindFailureMatcher::matches] = 2
        filterPriorities[BadAllocMatcher::matches] = 2
        filterPriorities[UserCenterDismissFilter::matches] = 2
        filterPriorities[NoAdFilter::matches] = 2
        filterPriorities[FloatViewThreadFilter::matches] = 2
        filterPriorities[ProcessManagerFilter::matches] = 2
        filterPriorities[BannerLoadedFilter::matches] = 2
        filterPriorities[M4399OperateFilter::matches] = 2
        filterPriorities[MenuImplFilter::matches] = 2
        filterPriorities[NativePollOnceFilter::matches] = 2
        filterPriorities[NestStepFilter::matches] = 2
        filterPriorities[IdentifierListenerFilter] = 2
        filterPriorities[BannerParentFilter] = 2
        filterPriorities[AutoLoginFinishFilter] = 2
        filterPriorities[OpenActivityFilter] = 2
        filterPriorities[Outfit7ThreadFilter] = 2
        filterPriorities[GifDecoderThreadFilter] = 2
        filterPriorities[CountDownTimerDialogNpeMatcher::matches] = 2
        filterPriorities[Mob4399ContextResourcesMatcher::matches] = 2
        filterPriorities[Mob4399NullReferenceMatcher::matches] = 2
        filterPriorities[BadNotificationMatcher::matches] = 2
        filterPriorities[QuHeUploadLogMatcher::matches] = 3
        filterPriorities[EpicAdsRuntimeMatcher::matches] = 10
        filterPriorities[BindServiceBinderStubMatcher::matches] = 10
        filterPriorities[WLinkExitGameMatcher::matches] = 10
        filterPriorities[DexVersionMatcher::matches] = 10
        filterPriorities[QuitGameErrorFilter::matches] = 10
        filterPriorities[OrientationRequestFilter::matches] = 10
        filterPriorities[RequestFeatureFilter::matches] = 10
        filterPriorities[GaPlatformFilter::matches] = 2
        filterPriorities[CybrexLibFilter::matches] = 2
        filterPriorities[VectorDrawableFilter::matches] = 10
        filterPriorities[UnityReflectionFilter::matches] = 2
        filterPriorities[HandleMessageUnboxFilter::matches] = 2
        filterPriorities[GlThreadCrashFilter] = 2
        filterPriorities[DoNotStarveFilter] = 10
        filterPriorities[TransparentRegionFilter] = 2
        filterPriorities[UmengClassLoaderFilter] = 2
        filterPriorities[KActiveUnInitFilter] = 2
        filterPriorities[BannerAdapterFilter] = 2
        filterPriorities[ReportServiceCreateMatcher::matches] = 10
        filterPriorities[UnturnedLibil2cppMatcher::matches] = 10
        filterPriorities[MobileAdsVersionMatcher::matches] = 2
        filterPriorities[NormalArchiveSharedPrefsMatcher::matches] = 2
        filterPriorities[MiitmdidNoImplMatcher::matches] = 2
        filterPriorities[CocosRewardVideoLoadMatcher::matches] = 2
        filterPriorities[RuntimeExecutionClassCastMatcher::matches] = 2
        filterPriorities[LibXoNotFoundMatcher::matches] = 2
        filterPriorities[FirebaseInstanceIdMatcher::matches] = 2
        filterPriorities[SbLibUnitySendFilter::matches] = 2
        filterPriorities[UnbindServiceFilter::matches] = 2
        filterPriorities[MdidSdkFilter::matches] = 2
        filterPriorities[WebSettingsFilter::matches] = 2
        filterPriorities[ConfigurationChangedFilter::matches] = 2
        filterPriorities[LifecycleOwnerFilter::matches] = 2
        filterPriorities[RewardSuccessFilter::matches] = 2
        filterPriorities[GetUriForFileFilter::matches] = 2
    }


    override fun matches(e: Throwable?, stack: String): Boolean {
        // 按注册顺序遍历过滤器，记录首个匹配规则的处理优先级
        for ((filter, priority) in filterPriorities) {
            // The exception object is passed along, but the filters whose code is shown decide on
            // the stack string alone.
            if (filter.invoke(e, stack)) {
                lastPriority = priority
                return true
            }
        }
        // No filter matched, so lastPriority keeps whatever an earlier call left.
        return false
    }

    /**
     * Logs and reports lastPriority, which reflects the most recent successful matches call;
     * calling handle without one yields the initial 2 or a stale value. The third ErrorResult
     * argument is fixed at 3 for every match.
     */
    override fun handle(e: Throwable?, stack: String): ErrorResult {
        PluginLogger.error("Ignore exception type:$lastPriority \n $e")
        return ErrorResult(lastPriority, e, 3, stack)
    }
}
