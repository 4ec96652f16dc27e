package com.lorsavio.lib.common.registry;

import androidx.fragment.app.Fragment;

/**
 * A customer-specific fragment made by PersonalizeRegistry from its pid: the class named there is
 * instantiated by reflection, so subclasses need a public no-arg constructor.
 */
public abstract class PersonalizeFragment extends Fragment {
}
