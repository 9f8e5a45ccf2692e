package com.media.zatashima.studio.video.format;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Delayed main-thread callbacks that can be cancelled by key. All pending posts for a key share
 * one Token, which is used as the message token.
 */
public final class KeyedHandler
{
	/** Tokens of pending callbacks, by key */
	private static final Map<String, Token> tokens = new HashMap<>();

	/** Main-thread handler that releases a callback's token after running it */
	private static final Handler
	handler = new Handler(Looper.getMainLooper())
	{
		@Override
      public void handleMessage(Message msg) {
			Runnable callback = msg.getCallback();
         if (callback != null) {
				callback.run();
				// The token is released only after its callback has run.
				releaseToken((Token) msg.obj);
         } else {
				super.handleMessage(msg);
         }
      }
	}; //end handler

	/** Only referred to by KeyedHandler */
	private static final class Token
	{
		final String key;
		int refCount;
		private Token(final String key)
		{
			refCount = 0;
			this.key = key;
		}
	} //end Token

	/** Cancels all pending callbacks posted with the given key. */
	public static void cancel(final String key)
	{
		Token discarded;
		synchronized (tokens) {
			// The key is unmapped first, so later posts with the same key get a fresh token that
			// this cancel does not remove.
			discarded = tokens.remove(key);
		}
		if (discarded == null) {
			return; // token is not in active use now
		}
		handler.removeCallbacksAndMessages(discarded);
	}

	/** Workalike for Handler.postDelayed() */
	public static void postDelayed(final String key, final Runnable callback, final long delayMs)
	{
		// An empty key posts with no token, so cancel cannot reach it.
		if("".equals(key)) {
			handler.postDelayed(callback, delayMs);
		}
		else {
			// Uses uptimeMillis because postAtTime measures time on that clock.
			long targetTime = SystemClock.uptimeMillis() + delayMs;
			final Token token = acquireToken(key);
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					callback.run();
					releaseToken(token);
				}
			}, token, targetTime);
		}
	}

	private static Token acquireToken(final String key)
	{
		synchronized (tokens) {
			Token token = tokens.get(key);
			if (token == null) {
				token = new Token(key);
				tokens.put(key, token);
			}
			// refCount counts pending callbacks for this token.
			token.refCount++;
			return token;
		}
	}

	private static void releaseToken(final Token token)
	{
		synchronized (tokens) {
         // When the last pending callback has run, the key is unmapped so the next post starts a
         // new token.
         if (--token.refCount == 0) {
				String key = token.key;
				Token holder = tokens.remove(key);
            if (holder != token) {
					tokens.put(key, holder); // another token holds the key; put it back
            }
         }
		}
	}
}
