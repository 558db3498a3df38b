package app.kpu.listener;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the packages still pending installation for each policy category
 */
public class PendingPolicyBuffer implements Serializable, BufferMarker {

  /**
   * Policy category name to pending package names
   */
  public ConcurrentHashMap<String, Set<String>> pendingPackages;

  /**
   * Starts empty; entries are only added by other code writing to pendingPackages.
   */
  public PendingPolicyBuffer(){
    AppLog.info("KPUApplyPolicyBuffer", "@KPUApplyPolicyBuffer()");
    this.pendingPackages=new ConcurrentHashMap<>();
  }

  /**
   * Checks whether no package is pending for the given policy category
   * @return true if nothing is pending
   */
  public boolean hasNoPending(String policyCategory){
    // A missing category and a null set both count as nothing pending. This read is not
    // synchronized with consumeInstallState.
    if(pendingPackages.containsKey(policyCategory) && (pendingPackages
            .get(policyCategory) != null)){
       return pendingPackages.get(policyCategory).size()==0;
    }
    return true;
  }

  /**
   * Removes the package from the first category set, in map iteration order, that holds it, then
   * persists. Returns one {InstallState, category} pair for every category whose set still holds
   * the package, plus the one it was removed from. An empty or null name yields only NOT_EXIST.
   */
  public synchronized LinkedList<Object[]> consumeInstallState(String packageName){
    //Maintain a list of policy category bundle
    LinkedList<Object[]> allPolicyBundle=new LinkedList<>();

    //Set when the package is found in the buffer
    boolean isPackageInBuffer=false;

    /*Iterate through all entries in buffer and find the package,
     only the first matching entry removes the package*/
    int packageSentCount=0;

    for(Map.Entry<String,Set<String>> entry :
            pendingPackages.entrySet()){
      Set<String> tmpSet = entry.getValue();

      if(!TextUtils.isEmpty(packageName)) {
        if (tmpSet.contains(packageName)) {

          //Consume only once
          if(packageSentCount==0){
            tmpSet.remove(packageName);
            // Stores the same set back; the removal already changed it in place.
            pendingPackages.put(entry.getKey(),tmpSet);
            // Writes the whole map on each removal, so a restart resumes with the reduced sets.
            persist();
            packageSentCount++;
          }

          //Check all packages installed
          if (tmpSet.size() == 0) {
            //All package needed by policy category is installed
            allPolicyBundle.add(new Object[]{KPUAppListenerService.InstallStatus.ALL_INSTALLED, entry.getKey()});
          } else {
            allPolicyBundle.add(new Object[]{KPUAppListenerService.InstallStatus.PARTIAL_INSTALLED, entry.getKey()});
          }
          isPackageInBuffer=true;
        }
      }
    }
    //If package is not found in buffer, report it as not existing
    if(!isPackageInBuffer){
      // The category is null for NOT_EXIST, so callers must not read it as a name.
      allPolicyBundle.add(new Object[]{KPUAppListenerService.InstallStatus.NOT_EXIST, null});
    }
    return allPolicyBundle;
  }

  public final void persist(){
    KpuPreferences.getInstance().setRetryAfterPackages(pendingPackages);
  }
}
