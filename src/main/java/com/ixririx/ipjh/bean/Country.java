/*
 * Holds a country's name and code, plus an id that can be set but has no getter here.
 */
package com.ixririx.ipjh.bean;

public class Country {
    int id;
    String name;
    String code;

    public Country(){}

    public Country(String name, String code){
        this.name = name;
        this.code = code;
    }

    public String getName(){
        return name;
    }

    public String getCode(){
        return code;
    }

    public void setId(int id){
        this.id = id;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setCode(String code){
        this.code = code;
    }
}
