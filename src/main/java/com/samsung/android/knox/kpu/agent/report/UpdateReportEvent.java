package com.samsung.android.knox.kpu.agent.report;

/**
 * This class will be used as event name without data for RxBus event.
 * Can be used to notify some events.
 */

public class UpdateReportEvent {
}
