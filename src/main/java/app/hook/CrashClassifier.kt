package app.hook

import kotlin.Function2

/**
 * Checks a crash against registered rules; handle() reports the priority saved by the last
 * successful matches().
 */
class CrashClassifier : ExceptionHandler {

    //key 异常独特标识  value 处理优先级
    private val filterPriorities = mutableMapOf<Function2<Throwable?, String, Boolean>, Int>()
    /**
     * Priority of the most recent match. It starts at 2, so handle() before any match reports 2.
     */
    private var lastPriority = 2
    // 注册异常过滤判断规则

    init {
        // Order matters: when several rules match one stack, the earliest registered decides the
        // priority. The values used are 0, 2, 3 and 10.
        filterPriorities[RuntimeShutdownThreadMatcher.INSTANCE] = 2
        filterPriorities[AccsServiceFilter] = 2
        filterPriorities[UnableToAddWindowFilter] = 2
        filterPriorities[ServiceStartBackgroundFilter] = 2
        filterPriorities[DecorViewDetachedFilter] = 0
        filterPriorities[NotifyServiceStartMatcher.INSTANCE] = 2
        filterPriorities[SplashAdShowFilter] = 2
        filterPriorities[UnwindCrashFilter] = 2
        filterPriorities[TalkWithDriverFilter] = 2
        filterPriorities[ToastWindowFilter] = 2
        filterPriorities[CppJsCompileFilter] = 2
        filterPriorities[RemoveViewsSplashFilter] = 2
        filterPriorities[CsjSignal11Filter] = 2
        filterPriorities[DialogDismissFilter] = 2
        filterPriorities[IsAtLeastSFilter] = 2
        filterPriorities[NullReferenceFilter] = 2
        filterPriorities[ReactNativeClosedObjectMatcher.INSTANCE] = 2
        filterPriorities[ServiceExplicitIntentMatcher.INSTANCE] = 2
        filterPriorities[ReactNativeCommunityClosedMatcher.INSTANCE] = 2
        filterPriorities[Mob4399InterstitialExtremeMatcher.INSTANCE] = 2
        filterPriorities[PostDelayedNullMatcher.INSTANCE] = 2
        filterPriorities[BinderIncorrectInterfaceMatcher.INSTANCE] = 2
        filterPriorities[PlayCoreBindFailureMatcher.INSTANCE] = 2
        filterPriorities[BadAllocMatcher.INSTANCE] = 2
        filterPriorities[UserCenterDismissFilter] = 2
        filterPriorities[NoAdFilter] = 2
        filterPriorities[FloatViewThreadFilter] = 2
        filterPriorities[ProcessManagerFilter] = 2
        filterPriorities[BannerLoadedFilter] = 2
        filterPriorities[M4399OperateFilter] = 2
        filterPriorities[MenuImplFilter] = 2
        filterPriorities[NativePollOnceFilter] = 2
        filterPriorities[NestStepFilter] = 2
        filterPriorities[IdentifierListenerFilter] = 2
        filterPriorities[BannerParentFilter] = 2
        filterPriorities[AutoLoginFinishFilter] = 2
        filterPriorities[OpenActivityFilter] = 2
        filterPriorities[Outfit7ThreadFilter] = 2
        filterPriorities[GifDecoderThreadFilter] = 2
        filterPriorities[CountDownTimerDialogNpeMatcher.INSTANCE] = 2
        filterPriorities[Mob4399ContextResourcesMatcher.INSTANCE] = 2
        filterPriorities[Mob4399NullReferenceMatcher.INSTANCE] = 2
        filterPriorities[BadNotificationMatcher.INSTANCE] = 2
        filterPriorities[QuHeUploadLogMatcher.INSTANCE] = 3
        filterPriorities[EpicAdsRuntimeMatcher.INSTANCE] = 10
        filterPriorities[BindServiceBinderStubMatcher.INSTANCE] = 10
        filterPriorities[WLinkExitGameMatcher.INSTANCE] = 10
        filterPriorities[DexVersionMatcher.INSTANCE] = 10
        filterPriorities[QuitGameErrorFilter] = 10
        filterPriorities[OrientationRequestFilter] = 10
        filterPriorities[RequestFeatureFilter] = 10
        filterPriorities[GaPlatformFilter] = 2
        filterPriorities[CybrexLibFilter] = 2
        filterPriorities[VectorDrawableFilter] = 10
        filterPriorities[UnityReflectionFilter] = 2
        filterPriorities[HandleMessageUnboxFilter] = 2
        filterPriorities[GlThreadCrashFilter] = 2
        filterPriorities[DoNotStarveFilter] = 10
        filterPriorities[TransparentRegionFilter] = 2
        filterPriorities[UmengClassLoaderFilter] = 2
        filterPriorities[KActiveUnInitFilter] = 2
        filterPriorities[BannerAdapterFilter] = 2
        filterPriorities[ReportServiceCreateMatcher.INSTANCE] = 10
        filterPriorities[UnturnedLibil2cppMatcher.INSTANCE] = 10
        filterPriorities[MobileAdsVersionMatcher.INSTANCE] = 2
        filterPriorities[NormalArchiveSharedPrefsMatcher.INSTANCE] = 2
        filterPriorities[MiitmdidNoImplMatcher.INSTANCE] = 2
        filterPriorities[CocosRewardVideoLoadMatcher.INSTANCE] = 2
        filterPriorities[RuntimeExecutionClassCastMatcher.INSTANCE] = 2
        filterPriorities[LibXoNotFoundMatcher.INSTANCE] = 2
        filterPriorities[FirebaseInstanceIdMatcher.INSTANCE] = 2
        filterPriorities[SbLibUnitySendFilter] = 2
        filterPriorities[UnbindServiceFilter] = 2
        filterPriorities[MdidSdkFilter] = 2
        filterPriorities[WebSettingsFilter] = 2
        filterPriorities[ConfigurationChangedFilter] = 2
        filterPriorities[LifecycleOwnerFilter] = 2
        filterPriorities[RewardSuccessFilter] = 2
        filterPriorities[GetUriForFileFilter] = 2
    }


    /**
     * Stops at the first matching filter, so later filters never run. Returns false without
     * changing lastPriority when nothing matches.
     */
    override fun matches(e: Throwable?, stack: String): Boolean {
        // 按注册顺序遍历过滤器，记录首个匹配规则的处理优先级
        for ((filter, priority) in filterPriorities) {
            if (filter.invoke(e, stack)) {
                // Saved for handle(), which receives no match result of its own.
                lastPriority = priority
                return true
            }
        }
        return false
    }

    /**
     * Assumes matches() just returned true for this crash. Otherwise it reports whatever priority
     * an earlier match left behind.
     */
    override fun handle(e: Throwable?, stack: String): ErrorResult {
        PluginLogger.error("Ignore exception type:$lastPriority \n $e")
        // The third argument is always 3 here, whichever rule matched.
        return ErrorResult(lastPriority, e, 3, stack)
    }
}
