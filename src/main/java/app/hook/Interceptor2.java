package app.hook;

public interface Interceptor2 extends CallbackBase {
	void intercept(AppLoadEvent.LoadArgs info) throws Throwable;

	final class InterceptorDelegate extends AppLoadEvent {

		private final Interceptor2 delegate;

		public InterceptorDelegate(Interceptor2 delegate) {
			this.delegate = delegate;
		}

		@Override
		public void intercept(LoadArgs info) throws Throwable {
			delegate.intercept(info);
		}
	}
}
