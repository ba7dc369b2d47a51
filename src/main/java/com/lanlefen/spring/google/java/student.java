/*
 * A plain holder of an ID string and a content string, each with its own setter and getter.
 */
package com.lanlefen.spring.google.java;

class student {

    String ID;
    public void SetID(String id) {ID = id;}
    public String GetID(){
        return ID;
    }

    String Content;
    public void SetContent(String str) {Content = str;}
    public String GetContent(){
        return Content;
    }
}
