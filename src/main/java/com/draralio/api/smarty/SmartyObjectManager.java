package com.draralio.api.smarty;

import java.util.ArrayList;
import java.util.Hashtable;

/** Класс для управления списками SmartyObject */
public abstract class SmartyObjectManager<SmartyObjectType extends SmartyObject> {

    /**
     * The list and the table must hold the same objects: the list keeps display order and
     * positions, the table keys them by id. Subclasses must create both before any method here is
     * called.
     */
    protected ArrayList<SmartyObjectType> smartyArray;
    protected Hashtable<String, SmartyObjectType> smartyHashtable;

    /**
     * Загружает данные коллекции из SQLite базы
     */
    public abstract void loadDataFromSQLite();

    public ArrayList<SmartyObjectType> getSmartyArray() {
        return smartyArray;
    }

    /** Добавить SmartyObject к коллекции; если он уже есть, обновляет его */
    public void add(SmartyObjectType smartyObject) {
        // An id that is already present goes to update, so adding twice never duplicates an entry.
        if (smartyHashtable.get(smartyObject.getId()) != null) {// Вызываем update
            update(smartyObject);
        } else {
            smartyArray.add(smartyObject);
            smartyHashtable.put(smartyObject.getId(), smartyObject);
            // Добавляем в базу данных
            addToDatabase(smartyObject);
            // Добавляем в UI
            addToUI(smartyObject);
        }
    }
    /**
     * Does the same as add, which already routes known ids to update.
     */
    public void addOrUpdate(SmartyObjectType smartyObject) {
        if (smartyHashtable.get(smartyObject.getId()) == null) {
            add(smartyObject);
        } else {
            update(smartyObject);
        }
    }


    /**
     * If the id is not in the list, the table still receives the object, so the two can fall out
     * of step.
     */
    public void update(SmartyObjectType smartyObject) {
        // Обновляем массив
        for (int j = 0; j < smartyArray.size(); j++) {
            if (smartyArray.get(j).getId().equals(smartyObject.getId())) {
                smartyArray.set(j, smartyObject);
                break;
            }
        }
        // Обновляем Hashtable
        smartyHashtable.put(smartyObject.getId(), smartyObject);
        updateInDatabase(smartyObject);
        updateInUI(smartyObject);
    }

    private void deleteLocal(String id) {
        for (int j = 0; j < smartyArray.size(); j++) {
            if (smartyArray.get(j).getId().equals(id)) {
                smartyArray.remove(j);
                break;
            }
        }
        // Удаляем из Hashtable
        smartyHashtable.remove(id);
    }

    /**
     * The UI is told first, while the object is still in memory, and only then is it dropped
     * locally and from the database.
     */
    public void delete(String id) {
        deleteFromUI(id);// Удаляем из UI
        deleteLocal(id);
        // Удаляем из SQLite
        deleteFromDatabase(id);
    }

    public SmartyObjectType get(int position) {
        return smartyArray.get(position);
    }

    public SmartyObjectType get(String id) {
        return smartyHashtable.get(id);
    }

    /** Добавляет массив SmartyObject к коллекции, пропуская уже имеющиеся */
    public void addArray(ArrayList<SmartyObjectType> createdArray) {
        int j;
        if (createdArray.size()!=0) {
            for (j = 0; j < createdArray.size(); j++) {
                // Проверяем на наличие в массиве
                SmartyObjectType smartyObject = createdArray.get(j);
                if (smartyHashtable.get(smartyObject.getId()) == null) {
                    smartyArray.add(smartyObject);
                    smartyHashtable.put(smartyObject.getId(), smartyObject);
                } else {
                    createdArray.remove(j);
                    // Steps back after the removal so the element that shifted into slot j is not
                    // skipped. For example, removing index 2 of [a,b,c,d] makes d the new index 2.
                    j--;
                }
            }
            // Вызываем метод для добавления массива
            addArrayToDatabase(createdArray);
            // Добавляем в UI
            addArrayToUI(createdArray);
        }
    }

    /**
     * Empties only the in-memory state; the database and the UI are left unchanged.
     */
    protected void clear() {
        smartyArray.clear();
        smartyHashtable.clear();
    }

    /** Добавить SmartyObject к UI фрагменту */
    protected abstract void addToUI(SmartyObjectType smartyObject);
    /** Обновить SmartyObject в UI фрагменту */
    public abstract void updateInUI(SmartyObjectType smartyObject);
    /** Удалить SmartyObject из UI фрагмента */
    protected abstract void deleteFromUI(String id);
    /** Добавить массив SmartyObject к UI фрагменту */
    protected abstract void addArrayToUI(ArrayList<SmartyObjectType> array);

    /** Добавить SmartyObject к базе данных */
    protected abstract void addToDatabase(SmartyObjectType smartyObject);
    /** Обновить SmartyObject в базе данных */
    public abstract void updateInDatabase(SmartyObjectType smartyObject);
    /** Удалить SmartyObject из базы данных */
    protected abstract void deleteFromDatabase(String id);
    /** Добавить массив SmartyObject к базе данных */
    protected abstract void addArrayToDatabase(ArrayList<SmartyObjectType> array);


}
