/*
 * One base data record in the answer of getBasedataList: its id, number and name, and the boid of
 * a history-model entity, which stays null and out of the JSON for other entities.
 */
package kd.hr.hrcs.webapi.basedata.model;

/**
 * 基础资料查询结果
 */
public class BasedataResult {

    private final String id;
    private final String number;
    private final String name;
    /** 历史版本实体的业务ID */
    private String boid;

    public BasedataResult(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public void setBoid(String boid) {
        this.boid = boid;
    }
}
