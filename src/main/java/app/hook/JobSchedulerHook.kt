/*
 * Hooks the job scheduler binder service using the base service hook's handling with no additions.
 */
package app.hook

import android.content.Context

class JobSchedulerHook(hostContext: Context) :
    BinderServiceHook("android.app.job.IJobScheduler", "jobscheduler", hostContext)
