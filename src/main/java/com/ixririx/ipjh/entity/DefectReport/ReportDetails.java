/*
 * Models one defect report read from a JSON object: ticket and unit details, Y/N strings turned
 * into boolean flags, a list of Case objects, an optional JointInspection and an optional
 * Signature. After construction, callers pass the user's access context to checkCanClose and
 * checkForceCloseEligibility, which store their answers in fields that read false until those
 * methods run. Both decisions branch on whether joint inspection is required, on the joint
 * inspection status, on the attempt count and on how many cases are approved. The case filters
 * build new lists from the stored cases.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.text.TextUtils;

import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetails implements Serializable {

    private String ticketNo;
    private String lotNo;
    private String unitId;
    private String unit;
    private String name;
    private String relationship;
    private String dayTaken;
    private String createdTime;
    private String hadLinkedDefect;
    private String attempt;
    private String dueDate;
    private String status;
    private String requireJointInspection;
    private String allowOwnerClose;
    private String keyReceived;
    private ArrayList<Case> cases;
    private JointInspection jointInspection;
    private Signature signature;
    /**
     * Each flag is derived from a Y/N string by that string's setter, compared case-insensitively.
     * Calling a boolean setter directly leaves the stored string unchanged.
     */
    private boolean keyReceivedFlag;
    private boolean jointInspectionRequiredFlag;
    private boolean linkedDefect;
    /**
     * True unless the reopened value is "Y" in any letter case; no string copy of it is kept.
     */
    private boolean notReopened;
    private boolean ownerCloseAllowed;
    /**
     * Written only by checkCanClose and checkForceCloseEligibility, so these stay false until
     * those methods are called.
     */
    private boolean canClose;
    private boolean forceCloseEligible;
    private boolean allowAdminForceClose;
    private boolean forceClosed;

    public ReportDetails(JSONObject jsonObject) {
        // Required keys are read one by one. A missing required key throws into the outer catch
        // and skips every later assignment, so later strings, cases, the joint inspection and the
        // signature stay null and the derived flags stay false.
        try {
            setTicketNo(jsonObject.getString("ticketNo"));
            setLotNo(jsonObject.getString("lotNo"));
            setUnitId(jsonObject.getString("unitId"));
            setUnit(jsonObject.getString("unit"));
            setName(jsonObject.getString("name"));
            setRelationship(jsonObject.getString("relationship"));
            setDayTaken(jsonObject.getString("dayTaken"));
            setStatus(jsonObject.getString("status"));
            setKeyReceived(jsonObject.getString("isKeyReceived"));
            setRequireJointInspection(jsonObject.getString("requireJointInspection"));
            setAllowOwnerClose(jsonObject.getString("allowOwnerClose"));
            setCreatedTime(jsonObject.getString("createdTime"));
            setHadLinkedDefect(jsonObject.getString("hadLinkedDefect"));
            setReopened(jsonObject.getString("reopened"));
            setDueDate(jsonObject.getString("dueDate"));

            try {
                // allowAdminForceClose is optional: when the key is absent, the flag falls back to
                // false instead of aborting the parse.
                setAllowAdminForceCloseText(jsonObject.getString("allowAdminForceClose"));
            } catch (JSONException e) {
                setAllowAdminForceClose(false);
            }

            try {
                // A missing attempt or a JSON null attempt becomes "0", so Integer.parseInt in the
                // close checks gets a number in those cases.
                setAttempt(jsonObject.isNull("attempt") ? "0" : jsonObject.getString("attempt"));
            } catch (JSONException e) {
                setAttempt("0");
            }

            /** CASE */
            String jsonCase = jsonObject.getString("CASE");

            if (!TextUtils.isEmpty(jsonCase) && !jsonCase.equalsIgnoreCase("null")) {

                JSONArray jsonArrayOne = new JSONArray(jsonObject.get("CASE").toString());
                ArrayList<Case> c = new ArrayList<>();
                for (int j = 0; j < jsonArrayOne.length(); j++) {
                    JSONObject jsonObjectCase = jsonArrayOne.getJSONObject(j);
                    Case nJsonObj = new Case(jsonObjectCase);
                    c.add(nJsonObj);
                }

                setCases(c);
            } else {
                // Without CASE data, cases is null rather than empty; the helper methods below
                // guard against that.
                setCases(null);
            }

            /** JOINT INSPECTION */
            String jsonJoint = jsonObject.getString("JOINT_INSPECTION");
            if (!TextUtils.isEmpty(jsonJoint) && !jsonJoint.equalsIgnoreCase("null")) {
                JSONObject jsonObjectJoint = new JSONObject(jsonObject.get("JOINT_INSPECTION").toString());
                setJointInspection(new JointInspection(jsonObjectJoint));
            } else {
                setJointInspection(null);
            }

            /** SIGNATURE */
            String jsonSignature = jsonObject.getString("SIGNATURE");
            if (!TextUtils.isEmpty(jsonSignature) && !jsonSignature.equalsIgnoreCase("null")) {
                JSONObject jsonObjectSignature = new JSONObject(jsonObject.get("SIGNATURE").toString());
                setSignature(new Signature(jsonObjectSignature));
            } else {
                setSignature(null);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts cases whose status is "A", ignoring case, and needs at least two. For example,
     * statuses A, a and R give a count of 2 and return true, while a single approved case returns
     * false.
     */
    public boolean hasMultipleApprovedCases() {

        if (cases == null || cases.isEmpty()) {
            return false;
        }

        int count = 0;

        for (int i = 0; i < cases.size(); i++) {
            Case c = cases.get(i);

            if (c.getStatus().equalsIgnoreCase("A")) {
                count++;
            }

        }

        return count > 1;
    }

    public boolean isLinkedDefect() {
        return linkedDefect;
    }

    public boolean isKeyReceived() {
        return keyReceivedFlag;
    }

    public boolean isJointInspectionRequired() {
        return jointInspectionRequiredFlag;
    }

    /**
     * Only "Y", in any letter case, enables admin force close; any other text disables it.
     */
    public void setAllowAdminForceCloseText(String allowAdminForceCloseText) {
        setAllowAdminForceClose(allowAdminForceCloseText.equalsIgnoreCase("Y"));
    }

    public void setAllowAdminForceClose(boolean allowAdminForceClose) {
        this.allowAdminForceClose = allowAdminForceClose;
    }

    public void setForceCloseEligible(boolean forceCloseEligible) {
        this.forceCloseEligible = forceCloseEligible;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public void setAllowOwnerClose(String allowOwnerClose) {
        this.allowOwnerClose = allowOwnerClose;
        setOwnerCloseAllowed(allowOwnerClose.equalsIgnoreCase("Y"));
    }

    public void setOwnerCloseAllowed(boolean ownerCloseAllowed) {
        this.ownerCloseAllowed = ownerCloseAllowed;
    }

    public void setReopened(String reopened) {
        notReopened = !reopened.equalsIgnoreCase("Y");
    }

    public void setAttempt(String attempt) {
        this.attempt = attempt;
    }

    public void setCases(ArrayList<Case> cases) {
        this.cases = cases;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setDayTaken(String dayTaken) {
        this.dayTaken = dayTaken;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setHadLinkedDefect(String hadLinkedDefect) {
        this.hadLinkedDefect = hadLinkedDefect;
        setLinkedDefect(hadLinkedDefect.equalsIgnoreCase("Y"));
    }

    public void setLinkedDefect(boolean linkedDefect) {
        this.linkedDefect = linkedDefect;
    }

    public void setJointInspection(JointInspection jointInspection) {
        this.jointInspection = jointInspection;
    }

    public void setKeyReceived(String keyReceived) {
        this.keyReceived = keyReceived;
        setKeyReceivedFlag(keyReceived.equalsIgnoreCase("Y"));
    }

    public void setKeyReceivedFlag(boolean keyReceivedFlag) {
        this.keyReceivedFlag = keyReceivedFlag;
    }

    public void setLotNo(String lotNo) {
        this.lotNo = lotNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setRequireJointInspection(String requireJointInspection) {
        this.requireJointInspection = requireJointInspection;
        setJointInspectionRequiredFlag(requireJointInspection.equalsIgnoreCase("Y"));
    }

    public void setJointInspectionRequiredFlag(boolean jointInspectionRequiredFlag) {
        this.jointInspectionRequiredFlag = jointInspectionRequiredFlag;
    }

    /**
     * Sets forceCloseEligible from the caller's access context using two rules. With owner access,
     * the report is eligible when at least two cases are approved, or when there is more than one
     * case and the user is the closer; the strict branches also require the genuine owner. Without
     * owner access, it is eligible only when owner close is allowed and at least two cases are
     * approved. The strict owner rule applies when joint inspection is not required, when its
     * status is A or EX, or when it is P with at least 3 attempts; other statuses and absent
     * details use the relaxed rule.
     */
    public void checkForceCloseEligibility(boolean ownerAccess, boolean isGenuineOwner, boolean isCloser) {
        if (isJointInspectionRequired()) {
            /** Joint inspection required */
            try {
                // A null jointInspection throws here and lands in the NullPointerException catch,
                // which marks the report as not eligible.
                if (getJointInspection().getDetails() != null) {

                    if (getJointInspection().getDetails().getStatus().equals("A") || getJointInspection().getDetails().getStatus().equals("EX")) {
                        if (ownerAccess) {
                            if ((cases != null && hasMultipleApprovedCases()) || (cases != null && cases.size() > 1 && isGenuineOwner && isCloser)) {
                                setForceCloseEligible(true);
                            } else {
                                setForceCloseEligible(false);
                            }
                        } else {
                            if (isOwnerCloseAllowed() && (cases != null && hasMultipleApprovedCases())) {
                                setForceCloseEligible(true);
                            } else {
                                setForceCloseEligible(false);
                            }
                        }

                    } else if (getJointInspection().getDetails().getStatus().equals("P") && Integer.parseInt(getAttempt()) >= 3) {
                        if (ownerAccess) {
                            if ((cases != null && hasMultipleApprovedCases()) || (cases != null && cases.size() > 1 && isGenuineOwner && isCloser)) {
                                setForceCloseEligible(true);
                            } else {
                                setForceCloseEligible(false);
                            }
                        } else {
                            if (isOwnerCloseAllowed() && (cases != null && hasMultipleApprovedCases())) {
                                setForceCloseEligible(true);
                            } else {
                                setForceCloseEligible(false);
                            }
                        }
                    } else {
                        if (ownerAccess) {
                            if ((cases != null && hasMultipleApprovedCases()) || (cases != null && cases.size() > 1 && isCloser)) {
                                setForceCloseEligible(true);
                            } else {
                                setForceCloseEligible(false);
                            }
                        } else {
                            if (isOwnerCloseAllowed() && (cases != null && hasMultipleApprovedCases())) {
                                setForceCloseEligible(true);
                            } else {
                                setForceCloseEligible(false);
                            }
                        }
                    }
                } else {
                    if (ownerAccess) {
                        if ((cases != null && hasMultipleApprovedCases()) || (cases != null && cases.size() > 1 && isCloser)) {
                            setForceCloseEligible(true);
                        } else {
                            setForceCloseEligible(false);
                        }
                    } else {
                        if (isOwnerCloseAllowed() && (cases != null && hasMultipleApprovedCases())) {
                            setForceCloseEligible(true);
                        } else {
                            setForceCloseEligible(false);
                        }
                    }
                }

            } catch (NullPointerException e) {
                setForceCloseEligible(false);
                e.printStackTrace();
            }
        } else {
            /** Joint inspection not required */
            if (ownerAccess) {
                if ((cases != null && hasMultipleApprovedCases()) || (cases != null && cases.size() > 1 && isGenuineOwner && isCloser)) {
                    setForceCloseEligible(true);
                } else {
                    setForceCloseEligible(false);
                }
            } else {
                if (isOwnerCloseAllowed() && (cases != null && hasMultipleApprovedCases())) {
                    setForceCloseEligible(true);
                } else {
                    setForceCloseEligible(false);
                }
            }
        }
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /**
     * Decides whether the current user may close the report and stores the answer in canClose. The
     * field is reset to false first, so a NullPointerException caught below also leaves it false.
     * accessBy is compared case-insensitively, so "dmt" matches "DMT".
     */
    public void checkCanClose(boolean ownerAccess, boolean isCustomer, String accessBy,
                              boolean isGenuineOwner, boolean isCloser) {
        setCanClose(false);
        if (isJointInspectionRequired()) {
            try {
                if (getJointInspection().getDetails() != null) {

                    // For an A or EX inspection with owner access, a customer acting through DMT
                    // or a genuine owner who is the closer may close; without owner access,
                    // closing needs owner close to be allowed.
                    if (getJointInspection().getDetails().getStatus().equals("A") || getJointInspection().getDetails().getStatus().equals("EX")) {
                        if (ownerAccess) {
                            if ((isCustomer && accessBy.equalsIgnoreCase("DMT")) || (isGenuineOwner && isCloser)) {
                                setCanClose(true);
                            } else {
                                setCanClose(false);
                            }
                        } else {
                            if (isOwnerCloseAllowed()) {
                                setCanClose(true);
                            } else {
                                setCanClose(false);
                            }
                        }

                    } else if (getJointInspection().getDetails().getStatus().equals("P") && Integer.parseInt(getAttempt()) >= 3) {
                        if (ownerAccess) {
                            if (isCustomer && accessBy.equalsIgnoreCase("DMT")) {
                                setCanClose(true);
                            } else {
                                setCanClose(false);
                            }
                        } else {
                            setCanClose(false);
                        }
                    } else {
                        if (ownerAccess) {
                            if (isCloser) {
                                setCanClose(true);
                            } else {
                                setCanClose(false);
                            }
                        } else {
                            setCanClose(true);
                        }
                    }
                } else {
                    // With no details yet, the rule is the same as for other statuses.
                    if (ownerAccess) {
                        if (isCloser) {
                            setCanClose(true);
                        } else {
                            setCanClose(false);
                        }
                    } else {
                        setCanClose(true);
                    }
                }

            } catch (NullPointerException e) {
                setCanClose(false);
                e.printStackTrace();
            }
        } else {
            // Without a joint inspection requirement, the rule matches the A or EX branch.
            if (ownerAccess) {
                if ((isCustomer && accessBy.equalsIgnoreCase("DMT")) || (isGenuineOwner && isCloser)) {
                    setCanClose(true);
                } else {
                    setCanClose(false);
                }
            } else {
                if (isOwnerCloseAllowed()) {
                    setCanClose(true);
                } else {
                    setCanClose(false);
                }
            }
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAttempt() {
        return attempt;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public ArrayList<Case> getCases() {
        return cases;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getDayTaken() {
        return dayTaken;
    }

    /**
     * Keeps every case whose status is not exactly "R". Returns an empty new list when cases is
     * null, so callers never get null. Unlike hasMultipleApprovedCases, these filters compare
     * case-sensitively.
     */
    public ArrayList<Case> getNonRejectedCases() {
        ArrayList<Case> newCase = new ArrayList<>();
        if (cases != null) {
            for (int i = 0; i < cases.size(); i++) {
                Case c = cases.get(i);
                if (!c.getStatus().equals("R")) {
                    newCase.add(c);
                }
            }
        }

        return newCase;
    }

    public String getDueDate() {
        return dueDate;
    }

    public JointInspection getJointInspection() {
        return jointInspection;
    }

    public String getLotNo() {
        return lotNo;
    }

    public String getName() {
        return CommonUtilities.encodeSecureValue(name);
    }

    /**
     * Collects cases whose status is exactly "R" into a new list, which is empty when cases is
     * null.
     */
    public ArrayList<Case> getRejectedCases() {
        ArrayList<Case> newCase = new ArrayList<>();
        if (cases != null) {
            for (int i = 0; i < cases.size(); i++) {
                Case c = cases.get(i);
                if (c.getStatus().equals("R")) {
                    newCase.add(c);
                }
            }
        }
        return newCase;
    }

    /**
     * Collects cases whose status is exactly "N" into a new list, which is empty when cases is
     * null.
     */
    public ArrayList<Case> getNewCases() {
        ArrayList<Case> newCase = new ArrayList<>();
        if (cases != null) {
            for (int i = 0; i < cases.size(); i++) {
                Case c = cases.get(i);
                if (c.getStatus().equals("N")) {
                    newCase.add(c);
                }
            }
        }

        return newCase;
    }

    public String getRelationship() {
        return relationship;
    }

    public Signature getSignature() {
        return signature;
    }

    public String getStatus() {
        return status;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public String getUnit() {
        return CommonUtilities.encodeSecureValue(unit);
    }

    public boolean isForceClosed() {
        return forceClosed;
    }

    public boolean isAdminForceCloseAllowed() {
        return allowAdminForceClose;
    }

    public boolean isForceCloseEligible() {
        return forceCloseEligible;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public boolean isOwnerCloseAllowed() {
        return ownerCloseAllowed;
    }

    public boolean isNotReopened() {
        return notReopened;
    }

    /**
     * True only when the user has owner access, is the closer, accesses through CRM in any letter
     * case, and the report was not reopened; no stored field changes.
     */
    public boolean canCrmForceClose(boolean ownerAccess, boolean isCloser, String accessBy) {
        return ownerAccess && isCloser && accessBy.equalsIgnoreCase("CRM") && isNotReopened();
    }

}
