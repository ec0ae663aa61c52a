package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Set;

import wearable.rpc.m1_2;

public final class CapabilityInfo extends k3.a_2 implements q4.b_2 {
  public static final Parcelable.Creator<CapabilityInfo> CREATOR = new CapabilityInfoCreator();

  private final String name;
  private final List<m1_2> nodes;
  private final Object lock = new Object();
  private Set<Object> nodeSet;

  public CapabilityInfo(String name, List<m1_2> nodes) {
    this.name = name;
    this.nodes = nodes;
    this.nodeSet = null;
    
    j3.p_2.m(name);
    j3.p_2.m(nodes);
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
  public final int hashCode() {
    int nodesHash = 0;
    int nameHash = this.name != null ? this.name.hashCode() : 0;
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
    return new StringBuilder(String.valueOf(name).length() + 18 + nodesText.length()).append("CapabilityInfo{").append(name).append(", ").append(nodesText).append("}").toString();
  }
  
  @Override
  public final void writeToParcel(Parcel out, int flags) {
      int beginPos = k3.c_2.a(out);
      k3.c_2.s(out, 2, getName(), false);
      k3.c_2.w(out, 3, this.nodes, false);
      k3.c_2.b(out, beginPos);
  }
}
