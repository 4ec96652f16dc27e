/*
 * Maps a project id to a fragment class name and creates an instance of that class by reflection.
 */
package com.lorsavio.lib.common.registry;

import java.util.HashMap;

public class PersonalizeRegistry {

    private static HashMap<String,String> classNames=new HashMap<>();

    static{
        classNames.put("001961","com.lorsavio.legwork.project.dxt.fragment.DxtAttendancePersonalizeFragment");
        classNames.put("003060","com.lorsavio.legwork.project.hsj.fragment.HsjAttendancePersonalizeFragment");
    }

    /**
     * Returns null for an unknown pid, or when loading or instantiating the class throws; the
     * error is only printed.
     */
    public static PersonalizeFragment create(String pid){
        String className= classNames.get(pid);
        if(className!=null){
            PersonalizeFragment fragment=null;
            try {
                Class<?extends PersonalizeFragment> cls= (Class<? extends PersonalizeFragment>) Class.forName(className);
                fragment= cls.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }
        return null;
    }
}
