package com.samsung.android.knox.analytics;

import app.analytics.ipc.AnalyticsService;

/** Test stand-in for the device's analytics service: its name is the interface the app asks that service for. */
public interface IKnoxAnalyticsService extends AnalyticsService {
}
