/*
 * Holds a class type and a size given at construction and returns them through the IObjectInfo
 * getters; the fields have package access, so code in this package can read or change them
 * directly.
 */
package com.bradetec.storage.impl;

import com.bradetec.storage.IObjectInfo;

/**
 * Default implementation of the IObjectInfo interface.
 */
public final class ObjectInfo implements IObjectInfo
{
        int  m_classType;
        int  m_size;

        ObjectInfo(int type, int size)
        {
                m_classType = type;
                m_size = size;
        }

        public int getClassType()
        {
                return m_classType;
        }

        public int getSize()
        {
                return m_size;
        }
}
