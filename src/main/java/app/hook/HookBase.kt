package app.hook

// The other names under which the files use the hook groups.
typealias HookBase = MethodHookBase
typealias HookBase2 = MethodHookBase
typealias HookMapHelper = HookUtils
typealias DefaultHookRegistry = HookRegistry
typealias HookInstaller = HookRegistry
