/*
 * Parcelable record of a capability name and the nodes that offer it. Equality and hashing use the
 * name and the node list, while getNodes exposes the list as a lazily built set guarded by a lock.
 * writeToParcel writes fields 2 and 3, which CapabilityInfoCreator reads back into a new instance.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.internal.zzhe;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CapabilityInfo extends AbstractSafeParcelable implements com.google.android.gms.wearable.CapabilityInfo {
  public static final Parcelable.Creator<CapabilityInfo> CREATOR = new CapabilityInfoCreator();

  private final String name;
  private final List<zzhe> nodes;
  /**
   * Guards the one-time creation of nodeSet when getNodes runs on several threads.
   */
  private final Object lock = new Object();
  private Set<Node> nodeSet;

  public CapabilityInfo(String name, List<zzhe> nodes) {
    this.name = name;
    this.nodes = nodes;
    this.nodeSet = null;
    
    // A null name or nodes throws NullPointerException, after the fields have already been set.
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(nodes);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o != null && CapabilityInfo.class == o.getClass()) {
      CapabilityInfo capabilityInfo = (CapabilityInfo) o;
      if (this.name != null ? !this.name.equals(capabilityInfo.name) : capabilityInfo.name != null) {
        return false;
      }
      if (this.nodes != null ? !this.nodes.equals(capabilityInfo.nodes) : capabilityInfo.nodes != null) {
        return false;
      }
      return true;
    }
    return false;
  }

  public final String getName() {
    return this.name;
  }

  @Override
  public final Set<Node> getNodes() {
    synchronized (this.lock) {
      if (this.nodeSet == null) {
        // Built once from nodes, so duplicates collapse and later changes to the list are not
        // seen; each call returns this same set.
        this.nodeSet = new HashSet<>(this.nodes);
      }
      return this.nodeSet;
    }
  }

  @Override
  public final int hashCode() {
    int nodesHash = 0;
    int nameHash = this.name != null ? this.name.hashCode() : 0;
    // With a name hashing to 0 this gives (0+31)*31 = 961, and the list hash is added to that.
    int result = ((nameHash + 31) * 31);
    if (this.nodes != null) {
      nodesHash = this.nodes.hashCode();
    }
    return result + nodesHash;
  }

  @Override
  public final String toString() {
    String name = this.name;
    String nodesText = String.valueOf(this.nodes);
    // The 18 covers the fixed text: 15 characters of CapabilityInfo{, 2 of the separator and 1
    // closing brace.
    return new StringBuilder(String.valueOf(name).length() + 18 + nodesText.length()).append("CapabilityInfo{").append(name).append(", ").append(nodesText).append("}").toString();
  }
  
  @Override
  public final void writeToParcel(Parcel out, int flags) {
      int beginPos = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeString(out, 2, getName(), false);
      SafeParcelWriter.writeTypedList(out, 3, this.nodes, false);
      SafeParcelWriter.finishObjectHeader(out, beginPos);
  }
}
