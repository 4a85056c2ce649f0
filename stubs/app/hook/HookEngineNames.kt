package app.hook

// The other names of the method-hook engine stand-in.
typealias HookManager2 = ClassHookHelper
typealias InvocationState = InvocationHook.InvocationState
