// Stand-in for xUtils 2's HttpHandler: the state of one running request and the way to cancel it.
// HttpUtils' worker reports through its attach/notify* members; each event is posted to the main
// thread, where the state changes just before the callback runs. Once SUCCESS, FAILURE or CANCELLED,
// nothing more is delivered.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.squareup.okhttp.Call;

public class HttpHandler<T> {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile State state = State.WAITING;
	private final RequestCallBack<T> callBack;
	private Call call;

	public HttpHandler(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public boolean isCancelled() {
		return state == State.CANCELLED;
	}

	/** Stops the request (a no-op once it has ended) and delivers onCancelled. */
	public void cancel() {
		Call running;
		synchronized (this) {
			if (isFinished()) {
				return;
			}
			state = State.CANCELLED;
			running = call;
		}
		if (running != null) {
			running.cancel();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestCallBack<T> cb = callBack;
				if (cb != null) {
					cb.onCancelled();
				}
			}
		});
	}

	private boolean isFinished() {
		return state == State.SUCCESS || state == State.FAILURE || state == State.CANCELLED;
	}

	/** Records the call the worker is about to run; false when the request was cancelled already. */
	public synchronized boolean attach(Call call) {
		this.call = call;
		return state != State.CANCELLED;
	}

	public void notifyStart() {
		deliver(State.STARTED, new Event<T>() {
			@Override
			void fire(RequestCallBack<T> cb) {
				cb.onStart();
			}
		});
	}

	public void notifyLoading(final long total, final long current) {
		deliver(State.LOADING, new Event<T>() {
			@Override
			void fire(RequestCallBack<T> cb) {
				cb.onLoading(total, current, false);
			}
		});
	}

	public void notifySuccess(final T result) {
		deliver(State.SUCCESS, new Event<T>() {
			@Override
			void fire(RequestCallBack<T> cb) {
				cb.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	public void notifyFailure(final HttpException error, final String msg) {
		deliver(State.FAILURE, new Event<T>() {
			@Override
			void fire(RequestCallBack<T> cb) {
				cb.onFailure(error, msg);
			}
		});
	}

	private abstract static class Event<T> {
		abstract void fire(RequestCallBack<T> cb);
	}

	private void deliver(final State next, final Event<T> event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HttpHandler.this) {
					if (isFinished()) {
						return;
					}
					state = next;
				}
				RequestCallBack<T> cb = callBack;
				if (cb != null) {
					event.fire(cb);
				}
			}
		});
	}
}
