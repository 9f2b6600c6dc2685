/*
 * Builds the Gson-serialized body for adding, deleting or editing a client's employee. The private
 * constructor leaves the three static factories as the only way to create one. They validate ids
 * and return null on bad input instead of throwing. The action string decides which of
 * employee_id, name and phone matter, and the is*Action checks read it back.
 */
package com.zenrenix.taxophone.provider.client_info_provider.internal;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * To create employee  set: id, name, action = "add", phone;
 * To delete employee: id, action = "delete", employee_id;
 * To edit employee: id, action = "edit", employee_id, name or/and phone;
 */
@Keep
public class ChangeEmployeeRequest {
    /**
     * These values are written into the action field and compared by the is*Action checks, so
     * changing one changes both the request sent and the checks.
     */
    private static final String ADD = "add";
    private static final String DELETE = "delete";
    private static final String EDIT = "edit";

    @SerializedName("client_id")
    private int id;

    @SerializedName("action")
    private String action;

    /**
     * Stays 0 for add requests; Gson still writes primitive ints, so an add body carries
     * employee_id 0.
     */
    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    private ChangeEmployeeRequest() {}

    /**
     * Returns null when the account id is zero or negative or when name or phone is null or empty;
     * for example (5, "A", "") gives null.
     */
    public static ChangeEmployeeRequest getForEmployeeCreate(int familyAccountId, String name, String phone) {
        if (familyAccountId <= 0
                || name == null || name.isEmpty()
                || phone == null || phone.isEmpty()) {
            return null;
        }
        ChangeEmployeeRequest request = new ChangeEmployeeRequest();
        request.id = familyAccountId;
        request.name = name;
        request.action = ADD;
        request.phone = phone;
        return request;
    }

    public static ChangeEmployeeRequest getForEmployeeDelete(int familyAccountId, int employeeId) {
        if (familyAccountId <= 0 || employeeId <= 0) return null;
        ChangeEmployeeRequest request = new ChangeEmployeeRequest();
        request.id = familyAccountId;
        request.employeeId = employeeId;
        request.action = DELETE;
        return request;
    }

    public static ChangeEmployeeRequest getForEmployeeEdit(int familyAccountId, int employeeId, String newName, String newPhone) {
        if (familyAccountId <= 0 || employeeId <= 0) return null;
        ChangeEmployeeRequest request = new ChangeEmployeeRequest();
        request.id = familyAccountId;
        request.employeeId = employeeId;
        request.action = EDIT;
        // Null or empty values stay unset, and default Gson omits null fields, so only the
        // supplied parts are sent; an edit with neither part still passes the id checks.
        if (newName != null && !newName.isEmpty()) request.name = newName;
        if (newPhone != null && !newPhone.isEmpty()) request.phone = newPhone;
        return request;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isAddAction() {
        return action != null && action.equals(ADD);
    }

    /**
     * Checks only the client id and a non-empty action, not employeeId, name or phone.
     */
    public boolean isCorrect() {
        return id > 0 && action != null && !action.isEmpty();
    }

    public boolean isDeleteAction() {
        return action != null && action.equals(DELETE);
    }

    public boolean isEditAction() {
        return action != null && action.equals(EDIT);
    }

    @Override
    public String toString() {
        return "ChangeEmployeeRequest{" +
                "id=" + id +
                ", action='" + action + '\'' +
                ", employeeId=" + employeeId +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
