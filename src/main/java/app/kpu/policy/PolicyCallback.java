package app.kpu.policy;

/**************************************************************************************************
 * @class Function
 * <p>
 * - This file contains Policy callback interface
 *************************************************************************************************/
public interface PolicyCallback {
    /**
     * onResult supplies the current and previous policy, and onFinish then acts on what was
     * stored.
     */
    void onResult(Object currentPolicy, Object previousPolicy);
    void onFinish();
}
