package app.hook

/** The name that the core services and the hooks use for ActivityQuery, which picks stub components. */
typealias StubSelector = ActivityQuery
