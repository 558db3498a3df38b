/*
 * Empty class; AppSeparationPolicyApplier creates a new instance on each onFinish run.
 */
package kpu.appsep.apply;

public class KnoxCallGuard {
}
