/*
 * Supplies a view pager with one page per title and creates each page's fragment by reflection
 * from a single fragment class. getItem turns a zero-based position into a one-based section
 * number. It then builds the class through its public no-argument constructor and stores the
 * number under ARG_SECTION_NUMBER in the fragment's arguments.
 */
package com.k4k.musicoriginal.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.k4k.musicoriginal.adapters.SongImageAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    String[] titles;
    private ArrayList<SongImageAdapter> adapters;
    String className;

    /**
     * Keeps only the class name; the class is looked up again each time a fragment is made.
     */
    public SectionsPagerAdapter(FragmentManager fm, Class<?> fragmentClass, String[] titles,
                                ArrayList<SongImageAdapter> adapters) throws ClassNotFoundException {
        super(fm);
        this.titles = titles;
        this.className = fragmentClass.getName();
        this.adapters = adapters;
    }


    private Fragment newFragmentInstance(int sectionNumber) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        Class<?> clazz = Class.forName(className);
        Constructor<?> ctor = clazz.getConstructor();
        // Fails if the class has no public no-argument constructor or does not extend Fragment.
        Fragment frm = (Fragment) ctor.newInstance();
        frm.setArguments(args);
        return frm;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 becomes section 1.
        int sectionNumber = position + 1;
        Fragment fragment;
        try {
            fragment = newFragmentInstance(sectionNumber);
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure is printed, and the pager gets null for this page.
            fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
