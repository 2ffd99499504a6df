/*
 * The number and name of the current user, the answer of getUserInfo.
 */
package kd.hr.hrcs.webapi.basedata.model;

/**
 * 用户信息查询结果
 */
public class UserResult {

    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}
