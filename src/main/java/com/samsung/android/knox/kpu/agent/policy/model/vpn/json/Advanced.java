package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

/**
 * Advanced params for SSL or IPSec; currently carries no fields.
 */
public class Advanced {
}
